// Stand-in for the Gitglob helper library, which no registry serves: gitignore-style matching handed
// on to JGit's FastIgnoreRule.
package utils.libs.Globbing;

import org.eclipse.jgit.ignore.FastIgnoreRule;

public class Gitglob {

  /**
   * True when the name, such as "/file" or "/dir/" (a trailing '/' marks a folder), matches the
   * gitignore-style glob; a negated glob ("!x") never matches.
   */
  public static boolean match(String name, String glob) {
    FastIgnoreRule rule = new FastIgnoreRule(glob);
    boolean directory = name.endsWith("/");
    String path = directory ? name.substring(0, name.length() - 1) : name;
    return rule.isMatch(path, directory) && rule.getResult();
  }
}
