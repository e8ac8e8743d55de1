package com.bea.cie.paf.attach;

/**
   * Patch management interface.
   * Provides an API to install or remove patches on a specified product install.
   */
public interface PatchManager
{
  /**
   * Invokes the installation process for the specified patch files on the specified product installation.
   *
   * @param patchFiles the patches to install
   * @param rootDir the unique path to the root product directory
   * @return true if the operation was successful
   */
  public boolean install(String rootDir, String[] patchFiles);

  /**
   * Invokes the installation process for the specified patch files on the specified product installation.
   *
   * @param patchFiles the patches to install
   * @param rootDir the unique path to the root product directory
   * @param subDirs list of directories relative to the <b>rootDir</b> that only hold binaries
   * @return true if the operation was successful
   */
  public boolean install(String rootDir, String subDirs, String[] patchFiles);

  /**
   * Invokes the un-installation process for the specified patch files on the specified product installation.
   *
   * @param patchFiles the patches to remove
   * @param rootDir the unique path to the root product directory
   * @return true if the operation was successful
   */
  public boolean uninstall(String rootDir, String[] patchFiles);

   /**
   * Invokes the un-installation process for the specified patch files on the specified product installation.
   *
   * @param patchFiles the patches to remove
   * @param rootDir the unique path to the root product directory
   * @param subDirs list of directories relative to the <b>rootDir</b> that only hold binaries
   * @return true if the operation was successful
   */
  public boolean uninstall(String rootDir, String subDirs, String[] patchFiles);

  /**
   * Returns the most recent error encountered.
   *
   * @return the most recent error encountered
   */
  public String getLastError();
}
