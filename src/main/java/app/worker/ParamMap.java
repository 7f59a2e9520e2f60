/*
 * Names a String-to-Object HashMap type and adds no behavior of its own.
 */
package app.worker;

import java.util.HashMap;

public final class ParamMap extends HashMap<String, Object> {}
