package com.brametra.diabruxo.util;

import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;

public final class CollectionUtils {

  /**
   * Replaces the value of the elements of the given list using the given UnaryOperator.
   *
   * @param <T>      The type of the list
   * @param list     The list to be updated
   * @param from     The initial index of the range to be processed (inclusive)
   * @param to       The final index of the range to be processed (exclusive)
   * @param operator The operator to apply over the targeted elements
   */
  public static <T> void replaceElements(List<T> list, int from, int to, UnaryOperator<T> operator) {
    Objects.requireNonNull(list);
    Objects.requireNonNull(operator);
    // An empty list always throws here, even when from equals to, because from must index an
    // existing element.
    if (from < 0 || from >= list.size())
      throw new IndexOutOfBoundsException("from index is either negative or greater than or equal to the list size");
    if (to < from || to > list.size())
      throw new IndexOutOfBoundsException("to index is either less than from index or greater than the list size");
    // Each element is written back in place with set, so the list must allow modification. A range
    // with from equal to to changes nothing.
    for (int i = from; i < to; i++) {
      T element = list.get(i);
      list.set(i, operator.apply(element));
    }
  }
}
