package com.symbol.ekb;

interface ICspEkbService {
    String getEkbSetting(String name);
    void setEkbSetting(String name, String value);
}
