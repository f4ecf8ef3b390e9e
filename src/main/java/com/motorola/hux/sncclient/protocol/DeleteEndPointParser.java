package com.motorola.hux.sncclient.protocol;

import java.util.List;

public class DeleteEndPointParser implements XmlResponseParser {

    UserEndPointsParser mParse = new UserEndPointsParser();

    @Override
    public List<? extends SncResponse> parseXmlResponse(String xml) {
        // The reply to a delete lists the user endpoints that remain, read like the endpoints
        // list reply.
        return mParse.parseXmlResponse(xml);
    }
}
