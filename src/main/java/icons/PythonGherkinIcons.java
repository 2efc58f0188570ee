/*
 * Holds one icon, loaded when the class initializes by the shared icon manager, from its path
 * through this class's class loader.
 */
package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class PythonGherkinIcons {

  public static final @NotNull Icon Behave = load("icons/com/jetbrains/python/gherkin/behave.svg", 1648011845, 0);

  private static @NotNull Icon load(@NotNull String path, int cacheKey, int flags) {
    return IconManager.getInstance().loadRasterizedIcon(path, PythonGherkinIcons.class.getClassLoader(), cacheKey, flags);
  }
}
