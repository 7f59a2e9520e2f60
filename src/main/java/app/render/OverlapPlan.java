/*
 * Plain immutable triple of microsecond lengths; equality, hashing and the string form each cover
 * all three fields in declaration order.
 */
package app.render;

/**
 * Overlap-transition geometry: output duration plus the source lengths taken
 * from the outgoing clip's tail and the incoming clip's head, in microseconds.
 */
public final class OverlapPlan {

  public final long outputDurationUs;
  public final long outgoingTailSourceUs;
  public final long incomingHeadSourceUs;

  /**
   * Nothing is checked here: negative or mutually inconsistent lengths are stored exactly as given
   * and reach callers unchanged.
   */
  public OverlapPlan(
      long outputDurationUs,
      long outgoingTailSourceUs,
      long incomingHeadSourceUs) {
    this.outputDurationUs = outputDurationUs;
    this.outgoingTailSourceUs = outgoingTailSourceUs;
    this.incomingHeadSourceUs = incomingHeadSourceUs;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof OverlapPlan)) {
      return false;
    }
    OverlapPlan that = (OverlapPlan) other;
    return this.outputDurationUs == that.outputDurationUs
        && this.outgoingTailSourceUs == that.outgoingTailSourceUs
        && this.incomingHeadSourceUs == that.incomingHeadSourceUs;
  }

  @Override
  public int hashCode() {
    // Applies result = 31 * result + next over the three fields in declaration order, which keeps
    // the hash consistent with equals comparing the same three fields.
    int result = Long.hashCode(this.outputDurationUs);
    result = 31 * result + Long.hashCode(this.outgoingTailSourceUs);
    return 31 * result + Long.hashCode(this.incomingHeadSourceUs);
  }

  @Override
  public String toString() {
    return "OverlapPlan(outputDurationUs="
        + this.outputDurationUs
        + ", outgoingTailSourceUs="
        + this.outgoingTailSourceUs
        + ", incomingHeadSourceUs="
        + this.incomingHeadSourceUs
        + ")";
  }
}
