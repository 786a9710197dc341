package com.symbol.mxmf;

interface IMxFrameworkService {
    String processXmlRequest(String sRequest, in Map mapExtra);
}
