/*
 * Immutable pair of microsecond positions whose equality, hash and text form all use both fields
 * together.
 */
package app.render;

/** Source range of a trimmed clip, in microseconds. */
public final class ClipTrimResult {

  public final long sourceStartUs;
  public final long sourceEndUs;

  public ClipTrimResult(long sourceStartUs, long sourceEndUs) {
    this.sourceStartUs = sourceStartUs;
    this.sourceEndUs = sourceEndUs;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof ClipTrimResult)) {
      return false;
    }
    ClipTrimResult that = (ClipTrimResult) other;
    return this.sourceStartUs == that.sourceStartUs && this.sourceEndUs == that.sourceEndUs;
  }

  @Override
  public int hashCode() {
    // Folds start then end with the 31 multiplier, so objects that are equal by equals always hash
    // alike, while swapping start and end usually changes the hash.
    int result = Long.hashCode(this.sourceStartUs);
    return 31 * result + Long.hashCode(this.sourceEndUs);
  }

  @Override
  public String toString() {
    return "ClipTrimResult(sourceStartUs="
        + this.sourceStartUs
        + ", sourceEndUs="
        + this.sourceEndUs
        + ")";
  }
}
