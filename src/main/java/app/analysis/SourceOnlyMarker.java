package app.analysis;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marker annotation that is only kept in source.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface SourceOnlyMarker {}
