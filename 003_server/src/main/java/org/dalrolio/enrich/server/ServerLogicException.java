/*
 * Signals a failure in server-side processing, carrying only a message.
 */
package org.dalrolio.enrich.server;

import org.dalrolio.enrich.errors.TotemException;

public class ServerLogicException extends TotemException {

  public ServerLogicException(String msg) {
    super(msg);
  }
}
