package curacao.mcp;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import curacao.mcp.exceptions.CuracaoMcpException;
import curacao.mcp.jsonrpc.JsonRpcRequest;
import curacao.mcp.jsonrpc.JsonRpcResponse;
import curacao.mcp.prompts.McpPrompt;
import curacao.mcp.prompts.McpPromptArgument;
import curacao.mcp.tools.McpTool;
import curacao.mcp.tools.McpToolResult;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A transport-agnostic Model Context Protocol server. It dispatches JSON-RPC 2.0 requests to its
 * tools and prompts and produces its responses, while carrying no transport knowledge — every
 * transport sits above it and pours requests in. Configure and build it with {@link Builder}.
 */
public final class McpServer {

  /**
   * Tool failures and unexpected method failures are logged at WARN.
   */
  private static final Logger LOG = LoggerFactory.getLogger(McpServer.class);

  // JSON-RPC methods.
  private static final String METHOD_INITIALIZE = "initialize";
  private static final String METHOD_PING = "ping";
  private static final String METHOD_TOOLS_LIST = "tools/list";
  private static final String METHOD_TOOLS_CALL = "tools/call";
  private static final String METHOD_PROMPTS_LIST = "prompts/list";
  private static final String METHOD_PROMPTS_GET = "prompts/get";

  // Protocol field names.
  private static final String NAME = "name";
  private static final String TITLE = "title";
  private static final String VERSION = "version";
  private static final String DESCRIPTION = "description";
  private static final String ARGUMENTS = "arguments";
  private static final String MESSAGES = "messages";
  private static final String TOOLS = "tools";
  private static final String PROMPTS = "prompts";
  private static final String PROTOCOL_VERSION = "protocolVersion";
  private static final String CAPABILITIES = "capabilities";
  private static final String SERVER_INFO = "serverInfo";
  private static final String CLIENT_INFO = "clientInfo";
  private static final String INSTRUCTIONS = "instructions";
  private static final String TYPE = "type";
  private static final String OBJECT = "object";
  private static final String PROPERTIES = "properties";
  private static final String REQUIRED = "required";
  private static final String INPUT_SCHEMA = "inputSchema";
  private static final String OUTPUT_SCHEMA = "outputSchema";
  private static final String ANNOTATIONS = "annotations";
  private static final String UNKNOWN_CLIENT = "unknown";

  // Type references for binding a tool's JSON arguments and a prompt's arguments.
  private static final TypeReference<Map<String, Object>> TOOL_ARGUMENTS = new TypeReference<>() {};
  /**
   * Type tokens keep the generic value types, which erasure would otherwise lose when Jackson
   * converts arguments.
   */
  private static final TypeReference<Map<String, String>> PROMPT_ARGUMENTS =
      new TypeReference<>() {};

  private final Map<String, Object> serverInfo_;
  private final Supplier<String> instructions_;
  private final List<String> protocolVersions_;
  private final Map<String, McpTool> tools_;
  private final Map<String, McpPrompt> prompts_;
  private final ObjectMapper objectMapper_;

  /**
   * Materialized tool definitions, computed once and served verbatim by {@code
   * tools/list} — tool definitions are immutable for the server's whole life.
   */
  private final List<Map<String, Object>> toolDefinitions_;

  /** Materialized prompt definitions for {@code prompts/list}. */
  private final List<Map<String, Object>> promptDefinitions_;

  private McpServer(final Builder builder) {
    final ImmutableMap.Builder<String, Object> serverInfo =
        ImmutableMap.<String, Object>builder().put(NAME, builder.name_);
    if (builder.title_ != null) {
      serverInfo.put(TITLE, builder.title_);
    }
    serverInfo_ = serverInfo.put(VERSION, builder.version_).build();
    instructions_ = builder.instructions_;
    // Snapshot of the builder's list. Its first entry is the fallback in initialize, so order must
    // be newest first.
    protocolVersions_ = ImmutableList.copyOf(builder.protocolVersions_);
    // toImmutableMap throws IllegalArgumentException on a repeated key, so two tools sharing a
    // name fail construction. The same rule applies to prompts below.
    tools_ =
        builder.tools_.stream().collect(ImmutableMap.toImmutableMap(McpTool::getName, t -> t));
    prompts_ =
        builder.prompts_.stream().collect(ImmutableMap.toImmutableMap(McpPrompt::getName, p -> p));
    objectMapper_ = builder.objectMapper_;
    // Definitions are rendered once, in the order tools were given to setTools. Getters on tools
    // and prompts are read here only, so later changes to what they return never reach tools/list
    // or prompts/list.
    toolDefinitions_ = tools_.values().stream().map(McpServer::describe).collect(ImmutableList.toImmutableList());
    promptDefinitions_ = prompts_.values().stream().map(McpServer::describe).collect(ImmutableList.toImmutableList());
  }

  /**
   * Handles a JSON-RPC request with no transport context.
   *
   * @param request the request
   * @return the response; empty for a notification
   */
  public Optional<JsonRpcResponse> handle(final @Nonnull JsonRpcRequest request) {
    return handle(request, McpRequestContext.EMPTY);
  }

  /**
   * Handles a JSON-RPC request.
   *
   * @param request the request
   * @param context the transport facts — headers, the negotiated protocol version, and the
   *     attribute table
   * @return the response; empty for a notification, which gets no reply
   */
  public Optional<JsonRpcResponse> handle(
      final @Nonnull JsonRpcRequest request, final @Nonnull McpRequestContext context) {
    Preconditions.checkNotNull(request, "Request cannot be null.");
    Preconditions.checkNotNull(context, "Request context cannot be null.");
    final JsonNode id = request.getId();

    // Checked before the version test, so even a malformed notification gets no reply.
    if (request.expectsNoResponse()) {
      // Notifications — initialized and anything else — are acknowledged with silence.
      return Optional.empty();
    }

    // -32600 is JSON-RPC 2.0's "Invalid Request".
    if (!"2.0".equals(request.getJsonRpc())) {
      return Optional.of(error(id, -32600, "Not a JSON-RPC 2.0 request."));
    }

    // Absent params become an empty object, so handlers can call path() without null checks.
    final JsonNode params =
        request.getParams() == null ? objectMapper_.createObjectNode() : request.getParams();

    try {
      // A null method makes the switch throw NullPointerException inside this try, so it comes
      // back as -32603.
      final JsonRpcResponse response =
          new JsonRpcResponse.Builder()
              .setId(id)
              .setResult(dispatch(request.getMethod(), params, context))
              .build();
      return Optional.of(response);
    } catch (final CuracaoMcpException e) {
      return Optional.of(error(id, e.getCode(), e.getMessage()));
    } catch (final Exception e) {
      LOG.warn("MCP method failed: {}", request.getMethod(), e);
      // -32603 is "Internal error"; the exception message is sent to the client as well as logged.
      return Optional.of(error(id, -32603, "Internal error: " + e.getMessage()));
    }
  }

  /**
   * Builds an error response.
   *
   * @param id the request id
   * @param code the error code
   * @param message the error message
   * @return the error response
   */
  private static JsonRpcResponse error(
      final @Nullable JsonNode id, final int code, final String message) {
    return new JsonRpcResponse.Builder().setId(id).setError(code, message).build();
  }

  /**
   * Reports whether this server offers the given protocol version.
   *
   * @param protocolVersion the version, or {@code null}
   * @return {@code true} when supported; {@code false} for anything else, including {@code null}
   */
  public boolean supportsProtocolVersion(final @Nullable String protocolVersion) {
    // ImmutableList.contains(null) is false, so a null version is never supported.
    return protocolVersions_.contains(protocolVersion);
  }

  /**
   * Routes a method to its handler.
   *
   * @param method the method name
   * @param params the parameters
   * @param context the transport facts
   * @return the result
   * @throws Exception when the method fails
   */
  private Object dispatch(
      final String method, final JsonNode params, final McpRequestContext context)
      throws Exception {
    // Method names match exactly and case-sensitively; anything unknown falls to -32601, "Method
    // not found".
    switch (method) {
      case METHOD_INITIALIZE:
        return initialize(params);
      case METHOD_PING:
        return ImmutableMap.of();
      case METHOD_TOOLS_LIST:
        return ImmutableMap.of(TOOLS, toolDefinitions_);
      case METHOD_TOOLS_CALL:
        return callTool(params, context);
      case METHOD_PROMPTS_LIST:
        return ImmutableMap.of(PROMPTS, promptDefinitions_);
      case METHOD_PROMPTS_GET:
        return getPrompt(params, context);
      default:
        throw new CuracaoMcpException(-32601, "Method not found: " + method);
    }
  }

  /**
   * Handles {@code initialize}: negotiates the protocol version and announces the server.
   *
   * @param params the initialize parameters
   * @return the initialize result
   */
  private Map<String, Object> initialize(final JsonNode params) {
    // Offer the client's version when supported, else the newest this server speaks.
    final String requested = params.path(PROTOCOL_VERSION).asText(null);
    // A missing field gives null and so the fallback. With the default list, a request for
    // "2024-11-05" is echoed back, while "1999-01-01" gets "2025-11-25".
    final String version = protocolVersions_.contains(requested) ? requested : protocolVersions_.get(0);

    LOG.info(
        "MCP client connected: {} (protocol {})",
        params.path(CLIENT_INFO).path(NAME).asText(UNKNOWN_CLIENT),
        version);

    // Each capability is advertised only when the server has at least one tool or prompt; the
    // value is an empty object.
    final Map<String, Object> capabilities = Maps.newLinkedHashMap();
    if (!tools_.isEmpty()) {
      capabilities.put(TOOLS, ImmutableMap.of());
    }
    if (!prompts_.isEmpty()) {
      capabilities.put(PROMPTS, ImmutableMap.of());
    }

    final ImmutableMap.Builder<String, Object> result =
        ImmutableMap.<String, Object>builder()
            .put(PROTOCOL_VERSION, version)
            .put(CAPABILITIES, capabilities)
            .put(SERVER_INFO, serverInfo_);

    // The supplier is read on every initialize. A null or blank result omits the instructions
    // field.
    final String instructions = instructions_ == null ? null : instructions_.get();
    if (StringUtils.isNotBlank(instructions)) {
      result.put(INSTRUCTIONS, instructions);
    }

    return result.build();
  }

  /**
   * Handles {@code tools/call}.
   *
   * <p>Domain failures stay inside the result — {@code isError} plus content — which is what lets
   * a model read the failure and try again or report it. {@link CuracaoMcpException} is reserved
   * for protocol-shaped failures (unknown tool, bad params); other exceptions are logged and
   * returned as {@code isError} results.
   *
   * @param params the call parameters
   * @param context the transport facts
   * @return the tool result
   */
  private McpToolResult callTool(final JsonNode params, final McpRequestContext context) {
    final String name = params.path(NAME).asText(null);
    // Missing, non-text-default or blank names are invalid params (-32602), not unknown methods.
    if (StringUtils.isBlank(name)) {
      throw new CuracaoMcpException(-32602, "A tool call needs a name.");
    }
    final McpTool tool = tools_.get(name);
    if (tool == null) {
      throw new CuracaoMcpException(-32602, "Unknown tool: " + name);
    }

    // Non-object arguments bind as an empty map.
    final JsonNode arguments = params.path(ARGUMENTS);
    final Map<String, Object> input =
        arguments.isObject()
            ? objectMapper_.convertValue(arguments, TOOL_ARGUMENTS)
            : ImmutableMap.of();

    McpToolResult result;
    try {
      // A null result makes checkNotNull throw NullPointerException, which the Exception catch
      // below turns into an isError result.
      result =
          Preconditions.checkNotNull(tool.call(input, context), "Tool returned a null result: %s", name);
    } catch (final CuracaoMcpException e) {
      throw e;
    } catch (final Exception e) {
      LOG.warn("MCP tool failed: {}", name, e);
      // A domain failure is data the model can read and act on — not a protocol error. The
      // exception message reaches the model via the result content; the log above is the
      // operator's record.
      result = new McpToolResult.Builder()
          .setText("The tool failed: " + ExceptionUtils.getMessage(e))
          .setError(true)
          .build();
    }
    // Only a warning; the result is returned unchanged.
    if (tool.getOutputSchema() != null
        && !result.isError()
        && result.getStructuredContent() == null) {
      LOG.warn("MCP tool {} has an output schema but returned no structured content.", name);
    }
    LOG.debug("MCP tool call: {} (error: {})", name, result.isError());
    return result;
  }

  /**
   * Handles {@code prompts/get}.
   *
   * @param params the get parameters
   * @param context the transport facts
   * @return the prompt and its messages
   * @throws Exception when the prompt fails
   */
  private Map<String, Object> getPrompt(final JsonNode params, final McpRequestContext context)
      throws Exception {
    final String name = params.path(NAME).asText(null);
    // Unlike tools/call, a missing name is reported as "Unknown prompt: null", and a blank name is
    // looked up as given.
    final McpPrompt prompt = name == null ? null : prompts_.get(name);
    if (prompt == null) {
      throw new CuracaoMcpException(-32602, "Unknown prompt: " + name);
    }

    // Non-object arguments bind as an empty map.
    final JsonNode arguments = params.path(ARGUMENTS);
    // Values bind as strings.
    final Map<String, String> input =
        arguments.isObject()
            ? objectMapper_.convertValue(arguments, PROMPT_ARGUMENTS)
            : ImmutableMap.of();

    for (McpPromptArgument argument : prompt.getArguments()) {
      // An absent or blank value counts as missing. Only declared arguments are checked; extra
      // keys are passed through to the prompt.
      if (argument.isRequired() && StringUtils.isBlank(input.get(argument.getName()))) {
        throw new CuracaoMcpException(
            -32602, "Missing required argument: " + argument.getName());
      }
    }

    final ImmutableMap.Builder<String, Object> result = ImmutableMap.builder();
    if (prompt.getDescription() != null) {
      result.put(DESCRIPTION, prompt.getDescription());
    }
    return result.put(MESSAGES, prompt.getMessages(input, context)).build();
  }

  /**
   * Renders a tool for {@code tools/list}.
   *
   * @param tool the tool
   * @return the definition
   */
  private static Map<String, Object> describe(final McpTool tool) {
    // inputSchema is always an object schema, and "required" is omitted when no property is
    // required.
    final ImmutableMap.Builder<String, Object> schema =
        ImmutableMap.<String, Object>builder()
            .put(TYPE, OBJECT)
            .put(PROPERTIES, tool.getInputProperties());
    if (!tool.getRequiredProperties().isEmpty()) {
      schema.put(REQUIRED, tool.getRequiredProperties());
    }

    // ImmutableMap's builder rejects null values, so a tool whose name or description is null
    // makes server construction throw NullPointerException; an absent title is left out.
    final ImmutableMap.Builder<String, Object> definition =
        ImmutableMap.<String, Object>builder().put(NAME, tool.getName());
    if (tool.getTitle() != null) {
      definition.put(TITLE, tool.getTitle());
    }
    definition.put(DESCRIPTION, tool.getDescription()).put(INPUT_SCHEMA, schema.build());
    if (tool.getOutputSchema() != null) {
      definition.put(OUTPUT_SCHEMA, tool.getOutputSchema());
    }
    if (tool.getAnnotations() != null) {
      definition.put(ANNOTATIONS, tool.getAnnotations());
    }
    return definition.build();
  }

  /**
   * Renders a prompt for {@code prompts/list}.
   *
   * @param prompt the prompt
   * @return the definition
   */
  private static Map<String, Object> describe(final McpPrompt prompt) {
    // Prompts need only a name; title, description and arguments are left out when absent or
    // empty.
    final ImmutableMap.Builder<String, Object> definition =
        ImmutableMap.<String, Object>builder().put(NAME, prompt.getName());
    if (prompt.getTitle() != null) {
      definition.put(TITLE, prompt.getTitle());
    }
    if (prompt.getDescription() != null) {
      definition.put(DESCRIPTION, prompt.getDescription());
    }
    if (!prompt.getArguments().isEmpty()) {
      definition.put(ARGUMENTS, prompt.getArguments());
    }
    return definition.build();
  }

  /** The builder for {@link McpServer}. */
  public static final class Builder {

    private final String name_;

    private final String version_;

    private String title_;

    private Supplier<String> instructions_;

    private List<String> protocolVersions_;

    private List<McpTool> tools_;

    private List<McpPrompt> prompts_;

    private ObjectMapper objectMapper_;

    /**
     * Creates a builder.
     *
     * @param name the server name reported to clients
     * @param version the server version reported to clients
     */
    public Builder(final @Nonnull String name, final @Nonnull String version) {
      // Defaults: no tools, no prompts, every version in McpProtocolVersions.ALL, and a plain
      // ObjectMapper.
      prompts_ = ImmutableList.of();
      protocolVersions_ = McpProtocolVersions.ALL;
      tools_ = ImmutableList.of();
      objectMapper_ = new ObjectMapper();
      name_ = Preconditions.checkNotNull(name, "Server name cannot be null.");
      version_ = Preconditions.checkNotNull(version, "Server version cannot be null.");
    }

    /**
     * Sets the human-readable title reported during initialization — distinct from the server
     * name.
     *
     * @param title the title; {@code null} to omit
     * @return this builder
     */
    public Builder setTitle(final @Nullable String title) {
      title_ = title;
      return this;
    }

    /**
     * Sets the guidance reported during initialization.
     *
     * @param instructions the instructions; {@code null} to omit
     * @return this builder
     */
    public Builder setInstructions(final @Nullable String instructions) {
      // A fixed string is wrapped in a supplier, so initialize reads both forms the same way.
      instructions_ = instructions == null ? null : () -> instructions;
      return this;
    }

    /**
     * Sets a live supplier of the instructions, read once per {@code initialize}.
     *
     * @param instructions the supplier; {@code null} to omit
     * @return this builder
     */
    public Builder setInstructions(final @Nullable Supplier<String> instructions) {
      instructions_ = instructions;
      return this;
    }

    /**
     * Sets the supported protocol versions, newest first.
     *
     * @param protocolVersions the versions
     * @return this builder
     */
    public Builder setProtocolVersions(final @Nonnull List<String> protocolVersions) {
      Preconditions.checkArgument(
          !Preconditions.checkNotNull(protocolVersions, "Protocol versions cannot be null.")
              .isEmpty(),
          "At least one protocol version is required.");
      // The caller's list is kept by reference until build copies it. It must be newest first.
      protocolVersions_ = protocolVersions;
      return this;
    }

    /**
     * Sets the tools.
     *
     * @param tools the tools
     * @return this builder
     */
    public Builder setTools(final @Nonnull List<? extends McpTool> tools) {
      // ImmutableList.copyOf throws NullPointerException on a null element, and it snapshots the
      // list, so later changes to the caller's list are not seen.
      tools_ = ImmutableList.copyOf(Preconditions.checkNotNull(tools, "Tools cannot be null."));
      return this;
    }

    /**
     * Sets the prompts.
     *
     * @param prompts the prompts
     * @return this builder
     */
    public Builder setPrompts(final @Nonnull List<? extends McpPrompt> prompts) {
      prompts_ = ImmutableList.copyOf(Preconditions.checkNotNull(prompts, "Prompts cannot be null."));
      return this;
    }

    /**
     * Sets the object mapper used to bind arguments.
     *
     * @param objectMapper the mapper
     * @return this builder
     */
    public Builder setObjectMapper(final @Nonnull ObjectMapper objectMapper) {
      objectMapper_ = Preconditions.checkNotNull(objectMapper, "Object mapper cannot be null.");
      return this;
    }

    /**
     * Builds the server.
     *
     * @return the server
     */
    public McpServer build() {
      return new McpServer(this);
    }
  }
}
