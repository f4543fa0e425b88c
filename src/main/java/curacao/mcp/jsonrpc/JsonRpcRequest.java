package curacao.mcp.jsonrpc;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import javax.annotation.Nullable;

/** A JSON-RPC 2.0 request or notification, as a transport reads it with Jackson. */
public final class JsonRpcRequest {

  private final String jsonRpc_;

  /**
   * Kept as a JsonNode so that a numeric or string id goes back in the response with the same JSON
   * type.
   */
  private final JsonNode id_;

  private final String method_;

  private final JsonNode params_;

  /**
   * Creates a request from its JSON members. An absent "id" is {@code null}; an explicit JSON
   * {@code null} id is a NullNode.
   *
   * @param jsonRpc the "jsonrpc" member
   * @param id the "id" member
   * @param method the "method" member
   * @param params the "params" member
   */
  @JsonCreator
  public JsonRpcRequest(
      @JsonProperty("jsonrpc") final @Nullable String jsonRpc,
      @JsonProperty("id") final @Nullable JsonNode id,
      @JsonProperty("method") final @Nullable String method,
      @JsonProperty("params") final @Nullable JsonNode params) {
    jsonRpc_ = jsonRpc;
    id_ = id;
    method_ = method;
    params_ = params;
  }

  /**
   * Returns the "jsonrpc" member.
   *
   * @return the version; {@code null} when absent
   */
  public @Nullable String getJsonRpc() {
    return jsonRpc_;
  }

  /**
   * Returns the "id" member.
   *
   * @return the id; {@code null} when absent
   */
  public @Nullable JsonNode getId() {
    return id_;
  }

  /**
   * Returns the "method" member.
   *
   * @return the method; {@code null} when absent
   */
  public @Nullable String getMethod() {
    return method_;
  }

  /**
   * Returns the "params" member.
   *
   * @return the params; {@code null} when absent
   */
  public @Nullable JsonNode getParams() {
    return params_;
  }

  /**
   * Reports whether this is a notification, a request without an "id" member.
   *
   * @return {@code true} for a notification
   */
  public boolean expectsNoResponse() {
    // Only an absent id makes a notification. An explicit "id":null is a NullNode, so that request
    // still gets a response, as the ping test shows.
    return id_ == null;
  }
}
