/* Stand-in for the Amazon in-app purchasing fulfillment results. */
package com.amazon.device.iap.model;

public enum FulfillmentResult
{
    FULFILLED,
    UNAVAILABLE
}
