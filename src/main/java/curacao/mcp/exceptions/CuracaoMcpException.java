package curacao.mcp.exceptions;

/**
 * A protocol-shaped failure, answered by the server as a JSON-RPC error with this code and
 * message.
 */
public final class CuracaoMcpException extends RuntimeException {

  /**
   * Only the code and the message reach the client; the message should be fit for a caller to
   * read.
   */
  private static final long serialVersionUID = 1L;

  private final int code_;

  /**
   * Creates the exception.
   *
   * @param code the JSON-RPC error code
   * @param message the error message
   */
  public CuracaoMcpException(final int code, final String message) {
    super(message);
    // A tool that throws this gets a JSON-RPC error response with this code, not an isError tool
    // result.
    code_ = code;
  }

  /**
   * Returns the JSON-RPC error code.
   *
   * @return the code
   */
  public int getCode() {
    return code_;
  }
}
