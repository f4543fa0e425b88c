/*
 * Runs a small HTTP transport for McpServer on the loopback interface. main builds a server with
 * an adding tool and a greeting prompt. Each POST to /mcp is read as one JSON-RPC request, its
 * headers and protocol version are copied into a McpRequestContext, and the answer is written back
 * as JSON. Notifications get 202 with no body. Non-POST methods, unsupported protocol-version
 * headers and unparsable bodies get plain-text 405 or 400 replies before the server is called. One
 * ObjectMapper reads requests, writes responses and is given to the server.
 */
package curacao.mcp.example;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import curacao.mcp.McpProtocolVersions;
import curacao.mcp.McpRequestContext;
import curacao.mcp.McpServer;
import curacao.mcp.jsonrpc.JsonRpcRequest;
import curacao.mcp.jsonrpc.JsonRpcResponse;
import curacao.mcp.prompts.McpPrompt;
import curacao.mcp.prompts.McpPromptArgument;
import curacao.mcp.tools.McpTool;
import curacao.mcp.tools.McpToolResult;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * An example transport: a loopback HTTP endpoint on POST /mcp that pours requests into an
 * McpServer with one tool ("add") and one prompt ("greet").
 */
public final class McpHttpExample {

  private static final String PROTOCOL_VERSION_HEADER = "MCP-Protocol-Version";

  private McpHttpExample() {}

  /** Adds two numbers. */
  private static final class AddTool implements McpTool {
    @Override
    public String getName() {
      return "add";
    }

    @Override
    public String getTitle() {
      return "Add";
    }

    @Override
    public String getDescription() {
      return "Adds two numbers.";
    }

    @Override
    public Map<String, Object> getInputProperties() {
      return ImmutableMap.of("a", ImmutableMap.of("type", "number"),
          "b", ImmutableMap.of("type", "number"));
    }

    @Override
    public List<String> getRequiredProperties() {
      return ImmutableList.of("a", "b");
    }

    @Override
    public Map<String, Object> getOutputSchema() {
      return ImmutableMap.of("type", "object",
          "properties", ImmutableMap.of("sum", ImmutableMap.of("type", "number")),
          "required", ImmutableList.of("sum"));
    }

    @Override
    public Map<String, Object> getAnnotations() {
      return ImmutableMap.of("readOnlyHint", true);
    }

    @Override
    public McpToolResult call(final Map<String, Object> input, final McpRequestContext context) {
      // The instanceof checks also refuse absent arguments, since null is not a Number. The server
      // tests expect an ordinary exception from a tool to come back as an isError result.
      if (!(input.get("a") instanceof Number) || !(input.get("b") instanceof Number)) {
        throw new IllegalArgumentException("Both a and b must be numbers.");
      }
      // Both values are widened to double, so integers and decimals mix: a=1, b=2 gives 3.0 with
      // text "3.0", and a=2, b=0.5 gives 2.5.
      final double sum =
          ((Number) input.get("a")).doubleValue() + ((Number) input.get("b")).doubleValue();
      // The same sum goes into the text for plain clients and into structured content under "sum",
      // the member the output schema requires.
      return new McpToolResult.Builder()
          .setText(String.valueOf(sum))
          .setStructuredContent(ImmutableMap.of("sum", sum))
          .build();
    }
  }

  /** Greets someone by name. */
  private static final class GreetPrompt implements McpPrompt {
    @Override
    public String getName() {
      return "greet";
    }

    @Override
    public String getTitle() {
      return "Greet";
    }

    @Override
    public String getDescription() {
      return "Writes a greeting for someone.";
    }

    @Override
    public List<McpPromptArgument> getArguments() {
      return ImmutableList.of(new McpPromptArgument("name", true));
    }

    @Override
    public List<Map<String, Object>> getMessages(
        final Map<String, String> arguments, final McpRequestContext context) {
      // Because "name" is declared required, the server tests expect prompts/get to refuse a
      // missing or blank value before this method runs.
      return ImmutableList.of(ImmutableMap.of("role", "user", "content", ImmutableMap.of(
          "type", "text", "text", "Write a short greeting for " + arguments.get("name") + ".")));
    }
  }

  /**
   * Starts the endpoint.
   *
   * @param args the port, 8080 when absent
   * @throws IOException when the port cannot be bound
   */
  public static void main(final String[] args) throws IOException {
    // A non-numeric first argument makes Integer.parseInt throw before anything starts.
    final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
    final ObjectMapper mapper = new ObjectMapper();
    final McpServer server = new McpServer.Builder("example-server", "1.0.0")
        .setTitle("Example Server")
        .setInstructions("Call add to add two numbers; use the greet prompt to greet someone.")
        .setTools(ImmutableList.of(new AddTool()))
        .setPrompts(ImmutableList.of(new GreetPrompt()))
        .setObjectMapper(mapper)
        .build();

    final HttpServer http =
        HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    http.createContext("/mcp", exchange -> {
      // try-with-resources closes the exchange on every path, including the early returns in serve
      // and any IOException it throws.
      try (exchange) {
        serve(exchange, server, mapper);
      }
    });
    http.start();
    System.err.println("MCP example listening on http://127.0.0.1:" + port + "/mcp");
  }

  private static void serve(
      final HttpExchange exchange, final McpServer server, final ObjectMapper mapper)
      throws IOException {
    if (!"POST".equals(exchange.getRequestMethod())) {
      send(exchange, 405, "Only POST is allowed.\n");
      return;
    }
    final McpRequestContext.Builder context = new McpRequestContext.Builder();
    // Every value of every header is copied, so repeated headers keep all their values in the
    // context.
    exchange.getRequestHeaders().forEach((name, values) ->
        values.forEach(value -> context.addHeader(name, value)));
    final String version = exchange.getRequestHeaders().getFirst(PROTOCOL_VERSION_HEADER);
    // An unsupported version header is refused before the body is read. A missing header falls
    // back to McpProtocolVersions.ASSUMED_WITHOUT_HEADER.
    if (version != null && !server.supportsProtocolVersion(version)) {
      send(exchange, 400, "Unsupported protocol version: " + version + "\n");
      return;
    }
    context.setProtocolVersion(
        version == null ? McpProtocolVersions.ASSUMED_WITHOUT_HEADER : version);

    final JsonRpcRequest request;
    try (InputStream body = exchange.getRequestBody()) {
      request = mapper.readValue(body, JsonRpcRequest.class);
    } catch (final JsonProcessingException e) {
      send(exchange, 400, "The body is not a JSON-RPC request.\n");
      return;
    }
    final Optional<JsonRpcResponse> response = server.handle(request, context.build());
    if (response.isEmpty()) {
      // A length of -1 tells HttpExchange to send no body, which fits a notification that has no
      // response.
      exchange.sendResponseHeaders(202, -1);
      return;
    }
    // The Content-Type header must be set before send calls sendResponseHeaders, because the
    // headers go out at that point.
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    send(exchange, 200, mapper.writeValueAsString(response.get()));
  }

  private static void send(final HttpExchange exchange, final int status, final String body)
      throws IOException {
    // The length is the UTF-8 byte count, not the string length: "é" is one char but two bytes, so
    // a char count would truncate the body.
    final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
