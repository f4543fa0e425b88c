package curacao.mcp.jsonrpc;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.JsonNode;

import javax.annotation.Nullable;

/**
 * A JSON-RPC 2.0 response, written by a transport with Jackson. It carries either a result or an
 * error; the id is always written.
 */
@JsonPropertyOrder({"jsonrpc", "id", "result", "error"})
public final class JsonRpcResponse {

  // Every response carries this version, whatever the request sent.
  private static final String JSON_RPC = "2.0";

  private final JsonNode id_;

  private final Object result_;

  private final ErrorObject error_;

  // The builder's fields are copied once, so later setter calls on the builder do not change a
  // response that was already built.
  private JsonRpcResponse(final Builder builder) {
    id_ = builder.id_;
    result_ = builder.result_;
    error_ = builder.error_;
  }

  /**
   * Returns the protocol version, always "2.0".
   *
   * @return the version
   */
  @JsonProperty("jsonrpc")
  public String getJsonRpc() {
    return JSON_RPC;
  }

  /**
   * Returns the id of the request answered.
   *
   * @return the id; {@code null} when the request's id was null
   */
  @JsonProperty("id")
  @JsonInclude(JsonInclude.Include.ALWAYS)
  public @Nullable JsonNode getId() {
    // Include.ALWAYS keeps "id" even when it is null, so "id":null is written rather than dropped.
    // Result and error are NON_NULL, so only the ones that were set are written.
    return id_;
  }

  /**
   * Returns the result.
   *
   * @return the result; {@code null} for an error response
   */
  @JsonProperty("result")
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public @Nullable Object getResult() {
    return result_;
  }

  /**
   * Returns the error.
   *
   * @return the error; {@code null} for a successful response
   */
  @JsonProperty("error")
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public @Nullable ErrorObject getError() {
    return error_;
  }

  /** A JSON-RPC error object: code and message. */
  @JsonPropertyOrder({"code", "message"})
  public static final class ErrorObject {

    private final int code_;

    private final String message_;

    private ErrorObject(final int code, final String message) {
      code_ = code;
      message_ = message;
    }

    /**
     * Returns the error code.
     *
     * @return the code
     */
    public int getCode() {
      return code_;
    }

    /**
     * Returns the error message.
     *
     * @return the message
     */
    public String getMessage() {
      return message_;
    }
  }

  /** The builder for {@link JsonRpcResponse}. */
  public static final class Builder {

    private JsonNode id_;

    private Object result_;

    private ErrorObject error_;

    /**
     * Sets the id of the request answered.
     *
     * @param id the id, or {@code null}
     * @return this builder
     */
    public Builder setId(final @Nullable JsonNode id) {
      id_ = id;
      return this;
    }

    /**
     * Sets the result.
     *
     * @param result the result
     * @return this builder
     */
    public Builder setResult(final Object result) {
      // A null result is not written at all, so a success needs a non-null result, such as the
      // empty object that ping answers with.
      result_ = result;
      return this;
    }

    /**
     * Sets the error.
     *
     * @param code the error code
     * @param message the error message
     * @return this builder
     */
    public Builder setError(final int code, final String message) {
      // Each call replaces the earlier error. Any result already set is kept.
      error_ = new ErrorObject(code, message);
      return this;
    }

    /**
     * Builds the response.
     *
     * @return the response
     */
    public JsonRpcResponse build() {
      return new JsonRpcResponse(this);
    }
  }
}
