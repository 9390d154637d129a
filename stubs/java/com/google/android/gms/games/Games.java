/* Stand-in for the Google Play Games entry point, which no registry serves: achievement calls only log. */
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

public class Games
{
    private static final String TAG = "Games";

    public static final Api API = new Api("Games.API");

    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

    public static final AchievementsClient Achievements = new AchievementsClient();

    public static final class GamesOptions
    {
        public static Builder builder()
        {
            return new Builder();
        }

        public static final class Builder
        {
            public Builder setShowConnectingPopup(boolean show)
            {
                // Ignores the flag, which in Play Games decides whether the connecting popup
                // shows.
                return this;
            }

            public GamesOptions build()
            {
                return new GamesOptions();
            }
        }
    }

    public static class AchievementsClient
    {
        public Intent getAchievementsIntent(GoogleApiClient client)
        {
            return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
        }

        public void setSteps(GoogleApiClient client, String id, int numSteps)
        {
            // Only logs, while Play Games sends the step count to the player's achievement.
            Log.d(TAG, "setSteps " + id + " " + numSteps);
        }

        public void unlock(GoogleApiClient client, String id)
        {
            Log.d(TAG, "unlock " + id);
        }
    }
}
