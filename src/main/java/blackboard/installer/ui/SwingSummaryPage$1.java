/*
 * Declares an empty package-private class with no fields or methods.
 */
package blackboard.installer.ui;

class SwingSummaryPage$1 {}
