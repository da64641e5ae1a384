package org.nortavik.filebrowser.comparator;

/**
 * Compares by each added comparator in turn; the first non-zero result wins, negated for a
 * comparator added as reversed.
 */
public class ComparatorChain<E> extends org.apache.commons.collections4.comparators.ComparatorChain<E> {
}
