/* Stand-in for the Amazon in-app purchasing request id: a unique string per request. */
package com.amazon.device.iap.model;

import java.util.UUID;

public class RequestId
{
    private final String id;

    public RequestId()
    {
        this.id = UUID.randomUUID().toString();
    }

    @Override
    public String toString()
    {
        return id;
    }
}
