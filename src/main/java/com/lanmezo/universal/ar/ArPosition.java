package com.lanmezo.universal.ar;

import com.squareup.moshi.Json;

/**
 * A measured point of an AR picture, in metres.
 */
public class ArPosition {

    @Json(name = "x")
    double x;

    @Json(name = "y")
    double y;

    @Json(name = "z")
    double z;

    public ArPosition(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
