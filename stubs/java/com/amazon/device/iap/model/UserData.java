/* Stand-in for the Amazon in-app purchasing user data: a user id and a marketplace. */
package com.amazon.device.iap.model;

public class UserData
{
    private final String userId;
    private final String marketplace;

    public UserData(String userId, String marketplace)
    {
        this.userId = userId;
        this.marketplace = marketplace;
    }

    public String getUserId()
    {
        return userId;
    }

    public String getMarketplace()
    {
        return marketplace;
    }
}
