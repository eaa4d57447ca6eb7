// Stand-in for fused location's LocationSettingsResult (play-services-location is not in the build).
package com.google.android.gms.location;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public final class LocationSettingsResult implements Result {
    private final Status status;

    LocationSettingsResult(Status status) { this.status = status; }

    @Override public Status getStatus() { return status; }
}
