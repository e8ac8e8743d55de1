package com.bea.plateng.common;

/**
 * Stand-in for the maker's common library class of this name, which no registry serves: a dotted
 * version of whole numbers, such as 1.2.0.
 */
public class Version
{
  private final int[] _parts;

  /**
   * @throws NumberFormatException when the text is not a dotted version
   */
  public Version(String version)
  {
    String[] parts = version.trim().split("\\.", -1);
    _parts = new int[parts.length];
    for (int x = 0; x < parts.length; x++)
      _parts[x] = Integer.parseInt(parts[x]);
  }

  /**
   * True when this version is newer than <code>other</code>. Missing parts count as 0, so 1.2
   * equals 1.2.0.
   */
  public boolean isLater(Version other)
  {
    int length = Math.max(_parts.length, other._parts.length);
    for (int x = 0; x < length; x++)
    {
      int mine = x < _parts.length ? _parts[x] : 0;
      int theirs = x < other._parts.length ? other._parts[x] : 0;
      if (mine != theirs)
        return mine > theirs;
    }
    return false;
  }
}
