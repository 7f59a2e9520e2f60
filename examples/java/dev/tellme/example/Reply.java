/*
 * Records how one method call was answered, as the MethodChannel.Result that Host.call passes in
 * and then polls through done. Each callback fills its own fields and sets done last. toString
 * reports not implemented first, then an error, else the value as JSON.
 */
package dev.tellme.example;

import io.flutter.plugin.common.MethodChannel;

import org.json.JSONObject;

/** What the Dart side gets back for one call: a value, an error or not implemented. */
public final class Reply implements MethodChannel.Result {
  public boolean done;
  public boolean notImplemented;
  public Object value;
  public String errorCode;
  public String errorMessage;
  public Object errorDetails;

  @Override
  public void success(Object result) {
    value = result;
    done = true;
  }

  @Override
  public void error(String errorCode, String errorMessage, Object errorDetails) {
    this.errorCode = errorCode;
    this.errorMessage = errorMessage;
    this.errorDetails = errorDetails;
    done = true;
  }

  @Override
  public void notImplemented() {
    notImplemented = true;
    done = true;
  }

  @Override
  public String toString() {
    if (notImplemented) return "not implemented";
    if (errorCode != null) return "error " + errorCode + ": " + errorMessage + (errorDetails != null ? " " + json(errorDetails) : "");
    return json(value);
  }

  static String json(Object value) {
    Object wrapped = JSONObject.wrap(value);
    // Strings are quoted so that a reply of the text "7" prints differently from the number 7.
    return wrapped instanceof String ? JSONObject.quote((String) wrapped) : String.valueOf(wrapped);
  }
}
