package com.ibm.ed;

/**
 * This class represents the copyright and version number for the com.ibm.ed
 * package. It is not intended to be part of the external API for this package.
 */
class Copyright {

  /**
   * The version held by this package.
   */
  public static final String PACKAGE_VERSION = "2.2";

  /**
   * The long name of this package.
   */
  public static final String PACKAGE_NAME = "IBM Enterprise Directory Library for Java";

  /**
   * The short name of this package.
   */
  public static final String PACKAGE_NAME_SHORT = "IBM Enterprise Directory Library";

  /**
   * The standard copyright message.
   * 
   * @see #IBM_COPYRIGHT_SHORT
   */
  public static final String IBM_COPYRIGHT = "\n"
      + "Licensed Materials - Property of IBM\n"
      + "Package: "
      + PACKAGE_NAME_SHORT
      + " v"
      + PACKAGE_VERSION
      + " (com.ibm.ed)\n"
      + "(C) Copyright IBM Corporation 2003-2007. All Rights Reserved.\n"
      + "US Government Users Restricted Rights - Use, duplication, or\n"
      + "disclosure restricted by GSA ADP Schedule Contract with IBM Corporation\n";

  /**
   * The short copyright message.
   * 
   * @see #IBM_COPYRIGHT
   */
  public static final String IBM_COPYRIGHT_SHORT = "\n"
      + "(C) Copyright IBM Corporation 2003-2007.\n";

  /**
   * Prints the long copyright to the standard output.
   * 
   * @param args
   *            Not used.
   */
  public static void main(String[] args) {
    Copyright copyright = new Copyright();
    // Only the long message is printed here. IBM_COPYRIGHT_SHORT is never used by main.
    copyright.printCopyright(IBM_COPYRIGHT);
  }

  /**
   * Prints a copyright to the standard output.
   * 
   * @param cr
   *            The copyright message to display.
   */
  public void printCopyright(String cr) {
    // println adds a newline after the message, and both messages already start and end with one,
    // so the output is framed by blank lines.
    System.out.println(cr);
  }

  /**
   * Creates a Copyright object and prints the package versions.
   */
  Copyright() {
    // Retrieve the package object:
    Package p = this.getClass().getPackage();

    System.out.println("\nSpecification Version: "
        + p.getSpecificationVersion());

    System.out.println("Implementation Version: "
        + p.getImplementationVersion());
  }
}
