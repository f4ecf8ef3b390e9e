/*
 * Parses XML responses by passing each string unchanged to an AddEndPointParser and returning its
 * list.
 */
package com.motorola.hux.sncclient.protocol;

import java.util.List;

public class ModifyEndPointParser implements XmlResponseParser {

    /**
     * Created once per instance and reused for every parse call.
     */
    AddEndPointParser mParse = new AddEndPointParser();

    @Override
    public List<? extends SncResponse> parseXmlResponse(String xml) {
        return mParse.parseXmlResponse(xml);
    }
}
