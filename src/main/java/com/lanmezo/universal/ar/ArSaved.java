/*
 * Immutable save result, built only through failure(), which carries no id, or success(id); Moshi
 * maps saved to the JSON field success.
 */
package com.lanmezo.universal.ar;

import com.squareup.moshi.Json;

public final class ArSaved
{
  @Json(name = "id")
  private final String id;

  @Json(name = "success")
  private final boolean saved;

  private ArSaved(boolean saved, String id) {
    this.saved = saved;
    this.id = id;
  }

  public static ArSaved failure() {
    return new ArSaved(false, null);
  }

  public static ArSaved success(String id) {
    return new ArSaved(true, id);
  }

}
