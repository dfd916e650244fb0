package com.dalvaza.papi.enovia.commons.utils;

/**
 * This interface allows to define success or error callbacks.
 *
 * @param <SUCC> success type
 * @param <ERR>  error type
 */
public interface ResultCallback<SUCC, ERR> {
  /**
   * Called when the operation succeeds.
   */
  void onSuccess(SUCC result);

  void onError(ERR result);
}
