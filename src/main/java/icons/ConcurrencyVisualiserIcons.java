/*
 * Holds two icons that are filled in when the class initializes. Each one goes through the private
 * helper, which asks the shared icon manager to load the path through this class's class loader,
 * passing the cache key and flags unchanged.
 */
package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class ConcurrencyVisualiserIcons {

  public static final @NotNull Icon ConcurrencyDiagram = load("icons/ConcurrencyDiagram.svg", -951150087, 2);
  public static final @NotNull Icon ConcurrencyDiagramToolwindow = load("icons/ConcurrencyDiagramToolwindow.svg", -1855241734, 2);

  private static @NotNull Icon load(@NotNull String path, int cacheKey, int flags) {
    return IconManager.getInstance().loadRasterizedIcon(path, ConcurrencyVisualiserIcons.class.getClassLoader(), cacheKey, flags);
  }
}
