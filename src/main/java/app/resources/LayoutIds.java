/*
 * Maps layout names to fixed integer resource IDs, so code can refer to each layout through a
 * named constant.
 */
package app.resources;

/** Resource IDs. */

@SuppressWarnings("all")
public final class LayoutIds {
  /**
   * IDs rise by one per entry, in declaration order.
   */
  public static final int candidates_context = 0x7f0d0000;
  public static final int entry_detail = 0x7f0d0001;
  public static final int history_favorites = 0x7f0d0002;
  public static final int history_favorites_context = 0x7f0d0003;
  public static final int main = 0x7f0d0004;
  public static final int quiz_results_context = 0x7f0d0005;
}
