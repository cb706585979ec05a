/*
 * Maps two sound names to distinct, consecutive integer resource IDs.
 */
package app.resources;

/** Resource IDs. */

@SuppressWarnings("all")
public final class SoundIds {
  public static final int bell = 0x7f0f0000;
  public static final int buzz = 0x7f0f0001;
}
