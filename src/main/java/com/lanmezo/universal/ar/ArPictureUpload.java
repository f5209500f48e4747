/*
 * Builds the JSON:API resource for uploading an AR picture. The Builder compresses a bitmap to
 * JPEG and Base64-encodes it, then combines it with the case id, optional coordinates and measures
 * into an immutable resource that Moshi serializes under the @Json names. build() always leaves
 * the id null.
 */
package com.lanmezo.universal.ar;

import android.graphics.Bitmap;
import android.util.Base64;

import com.lanmezo.universal.api.JsonApi;
import com.squareup.moshi.Json;

import java.io.ByteArrayOutputStream;

public class ArPictureUpload implements JsonApi.Included
{
  @Json(name = "id")
  final String id;

  /**
   * Constant resource type, also returned by type().
   */
  @Json(name = "type")
  final String type = "upload-pictures";

  @Json(name = "attributes")
  final Attributes attributes;

  @Override
  public String id() {
    return id;
  }

  @Override
  public String type() {
    return type;
  }

  private ArPictureUpload(String id, Attributes attributes) {
    this.id = id;
    this.attributes = attributes;
  }

  static class Attributes
  {
    /**
     * Constant origin tag sent with every picture.
     */
    @Json(name = "origin")
    final String origin = "measure";

    @Json(name = "case-id")
    final String caseReportId;

    @Json(name = "content")
    final String base64;

    /**
     * Boxed so that a picture without a location can leave both coordinates null.
     */
    @Json(name = "latitude")
    final Double lat;

    @Json(name = "longitude")
    final Double lng;

    @Json(name = "measures")
    final ArPosition[] measures;

    Attributes(String base64, String caseReportId, Double lat, Double lng, ArPosition[] measures) {
      this.base64 = base64;
      this.caseReportId = caseReportId;
      this.lat = lat;
      this.lng = lng;
      this.measures = measures;
    }
  }

  public static class Builder
  {
    private final String base64;

    private final String caseReportId;

    private Double lat;

    private Double lng;

    private ArPosition[] measures;

    public Builder(String caseReportId, Bitmap pictureBitmap) {
      this.caseReportId = caseReportId;
      final ByteArrayOutputStream bstream = new ByteArrayOutputStream();
      // JPEG quality 90 of 100; the whole compressed image is held in memory before encoding, and
      // Base64.DEFAULT wraps the output with line breaks.
      pictureBitmap.compress(Bitmap.CompressFormat.JPEG, 90, bstream);
      this.base64 = Base64.encodeToString(bstream.toByteArray(), Base64.DEFAULT);
    }

    public ArPictureUpload build() {
      final Attributes attributes = new Attributes(base64, caseReportId, lat, lng, measures);
      // A null id marks the resource as new.
      return new ArPictureUpload(null, attributes);
    }

    public Builder latLng(Double lat, Double lng) {
      this.lat = lat;
      this.lng = lng;
      return this;
    }

    public Builder measures(ArPosition[] measures) {
      this.measures = measures;
      return this;
    }
  }
}
