/*
 * Holds one patch segment; Change.changeFile sets off1, len1 and len2 and leaves off2 at zero.
 */
package com.talvora.sdk.install.increment.fileop;

/**
 * Offsets and lengths of one patch segment.
 */
class Segment
{
  public Segment(int offv1, int length1, int offv2, int length2)
  {
    off1 = offv1;
    off2 = offv2;
    len1 = length1;
    len2 = length2;
  }
  
  Segment()
  {
  }

  /** segment attribute. */
  public int off1, off2, len1, len2;
}
