/*
 * Drives McpServer.handle the way a transport would and asserts on the written JSON. Each request
 * string is parsed into a JsonRpcRequest with Jackson. The response is serialized and read back as
 * a tree, so the assertions see exactly which members are written or left out. TestTool and the
 * GREET prompt are small fixtures. Their metadata methods make the listing tests predictable, and
 * their bodies show what reaches a tool or prompt: bound arguments, headers from the request
 * context, and thrown exceptions.
 */
package curacao.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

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
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class McpServerTest {

  private static final ObjectMapper MAPPER = new ObjectMapper();

  /** What a test tool does when called. */
  private interface Body {
    McpToolResult call(Map<String, Object> input, McpRequestContext context) throws Exception;
  }

  /**
   * The extra map does double duty: when it is null, the title, output schema and annotations are
   * all null, so one constructor argument switches the optional members on or off together.
   */
  private static final class TestTool implements McpTool {
    private final String name_;
    private final List<String> required_;
    private final Map<String, Object> extra_;
    private final Body body_;

    TestTool(final String name, final List<String> required, final Map<String, Object> extra,
        final Body body) {
      name_ = name;
      required_ = required;
      extra_ = extra;
      body_ = body;
    }

    @Override public String getName() { return name_; }
    /**
     * The title is derived from the name only when extra is set, so "rich" has "rich title" and
     * "plain" has no title.
     */
    @Override public String getTitle() { return extra_ == null ? null : name_ + " title"; }
    @Override public String getDescription() { return name_ + " description"; }
    @Override public Map<String, Object> getInputProperties() {
      return ImmutableMap.of("x", ImmutableMap.of("type", "string"));
    }
    @Override public List<String> getRequiredProperties() { return required_; }
    @Override public Map<String, Object> getOutputSchema() { return extra_; }
    @Override public Map<String, Object> getAnnotations() { return extra_; }
    @Override public McpToolResult call(final Map<String, Object> input,
        final McpRequestContext context) throws Exception {
      return body_.call(input, context);
    }
  }

  /**
   * Declares one required argument "who" and has a null title, so prompts/list and prompts/get
   * show how required flags and absent titles are written.
   */
  private static final McpPrompt GREET = new McpPrompt() {
    @Override public String getName() { return "greet"; }
    @Override public String getTitle() { return null; }
    @Override public String getDescription() { return "Greets."; }
    @Override public List<McpPromptArgument> getArguments() {
      return ImmutableList.of(new McpPromptArgument("who", true));
    }
    @Override public List<Map<String, Object>> getMessages(final Map<String, String> arguments,
        final McpRequestContext context) {
      return ImmutableList.of(ImmutableMap.of("role", "user",
          "content", ImmutableMap.of("type", "text", "text", "Hello " + arguments.get("who"))));
    }
  };

  /**
   * Requires "x" and has no extra map. The text joins input "x" with the "X-User" header, so one
   * call shows both argument binding and context passing. The structured content copies the "n"
   * argument.
   */
  private static TestTool echo(final String name) {
    return new TestTool(name, ImmutableList.of("x"), null, (input, context) ->
        new McpToolResult.Builder()
            .setText(input.get("x") + " " + context.getHeader("X-User"))
            .setStructuredContent(ImmutableMap.of("n", input.get("n")))
            .build());
  }

  private static McpServer server() {
    return new McpServer.Builder("srv", "1.2")
        .setTitle("Server")
        .setTools(ImmutableList.of(echo("echo")))
        .setPrompts(ImmutableList.of(GREET))
        .build();
  }

  /**
   * Callers that need no headers or attributes get McpRequestContext.EMPTY.
   */
  private static JsonNode call(final McpServer server, final String json) throws Exception {
    return call(server, json, McpRequestContext.EMPTY);
  }

  private static JsonNode call(final McpServer server, final String json,
      final McpRequestContext context) throws Exception {
    // orElseThrow fails the test if the server returns no response. Notifications are therefore
    // checked with handle directly rather than through this helper.
    final Optional<JsonRpcResponse> response =
        server.handle(MAPPER.readValue(json, JsonRpcRequest.class), context);
    // Writing and re-reading the response compares the wire form, including the null members that
    // the JsonInclude rules on the response types leave out.
    return MAPPER.readTree(MAPPER.writeValueAsString(response.orElseThrow()));
  }

  /**
   * Every helper-built request carries id 7, so expected responses can be written as literal JSON
   * with "id":7.
   */
  private static String request(final String method, final String params) {
    return "{\"jsonrpc\":\"2.0\",\"id\":7,\"method\":\"" + method + "\",\"params\":" + params + "}";
  }

  private static void assertError(final JsonNode response, final int code) {
    // path(...).asInt() yields 0 when "error" is missing, so a successful response fails this
    // equality. The full response is passed as the failure message.
    assertEquals(code, response.path("error").path("code").asInt(), response.toString());
    // An error response must not also carry a "result" member.
    assertTrue(response.path("result").isMissingNode(), response.toString());
  }

  @Test
  void initializeNegotiatesTheVersionAndAnnouncesTheServer() throws Exception {
    // A supported client version is echoed back. Because this server has both tools and prompts,
    // both capabilities appear as empty objects.
    final JsonNode response = call(server(),
        request("initialize", "{\"protocolVersion\":\"2024-11-05\"}"));
    assertEquals(MAPPER.readTree("{\"jsonrpc\":\"2.0\",\"id\":7,\"result\":{"
        + "\"protocolVersion\":\"2024-11-05\",\"capabilities\":{\"tools\":{},\"prompts\":{}},"
        + "\"serverInfo\":{\"name\":\"srv\",\"title\":\"Server\",\"version\":\"1.2\"}}}"),
        response);
    // An unsupported version is not refused; the server is expected to answer with
    // McpProtocolVersions.LATEST instead.
    assertEquals(McpProtocolVersions.LATEST, call(server(),
        request("initialize", "{\"protocolVersion\":\"1999-01-01\"}"))
        .path("result").path("protocolVersion").asText());
  }

  @Test
  void initializeOmitsEmptyCapabilitiesAndBlankInstructionsAndReadsTheSupplierEachTime()
      throws Exception {
    // With no tools, no prompts and no title, the capabilities object is empty and serverInfo has
    // no title. The blank instructions " " are expected to be dropped rather than sent.
    final JsonNode bare = call(new McpServer.Builder("srv", "1").setInstructions(" ").build(),
        request("initialize", "{}")).path("result");
    assertEquals(0, bare.path("capabilities").size());
    assertFalse(bare.has("instructions"));
    assertFalse(bare.path("serverInfo").has("title"));

    // The counter proves the instructions supplier is called on each initialize ("read 1", then
    // "read 2") rather than once when the server is built.
    final AtomicInteger reads = new AtomicInteger();
    final McpServer live = new McpServer.Builder("srv", "1")
        .setInstructions(() -> "read " + reads.incrementAndGet()).build();
    assertEquals("read 1", call(live, request("initialize", "{}"))
        .path("result").path("instructions").asText());
    assertEquals("read 2", call(live, request("initialize", "{}"))
        .path("result").path("instructions").asText());
  }

  @Test
  void pingNotificationsAndMalformedRequests() throws Exception {
    final McpServer server = server();
    // An explicit null id is read as a NullNode, so this is a request, not a notification. It is
    // answered, and "id":null is still written because getId is always included.
    assertEquals(MAPPER.readTree("{\"jsonrpc\":\"2.0\",\"id\":null,\"result\":{}}"),
        call(server, "{\"jsonrpc\":\"2.0\",\"id\":null,\"method\":\"ping\"}"));
    // With no id at all, expectsNoResponse is true and the one-argument handle overload is
    // expected to return an empty Optional.
    assertTrue(server.handle(MAPPER.readValue(
        "{\"jsonrpc\":\"2.0\",\"method\":\"notifications/initialized\"}", JsonRpcRequest.class))
        .isEmpty());
    // The standard JSON-RPC codes are checked in turn: a wrong version is -32600 (invalid request)
    // and an unknown method is -32601 (method not found).
    assertError(call(server, "{\"jsonrpc\":\"1.0\",\"id\":1,\"method\":\"ping\"}"), -32600);
    assertError(call(server, request("tools/delete", "{}")), -32601);
    // A request with no method is expected to yield -32603, the internal-error code, rather than
    // -32600.
    assertError(call(server, "{\"jsonrpc\":\"2.0\",\"id\":1}"), -32603);
  }

  @Test
  void toolsListKeepsTheOrderAndLeavesOutWhatAToolLacks() throws Exception {
    // Both tools have null bodies, which is enough here because tools/list only reads tool
    // metadata.
    final McpTool plain = new TestTool("plain", ImmutableList.of(), null, null);
    final McpTool rich = new TestTool("rich", ImmutableList.of("x"),
        ImmutableMap.of("readOnlyHint", true), null);
    final JsonNode tools = call(new McpServer.Builder("srv", "1")
        .setTools(ImmutableList.of(rich, plain)).build(), request("tools/list", "{}"))
        .path("result").path("tools");
    // Tools are listed in the order given to setTools, not by name. The input properties are
    // wrapped in an object schema. "required" is left out when the list is empty, and title,
    // outputSchema and annotations are left out when null.
    assertEquals(MAPPER.readTree("[{\"name\":\"rich\",\"title\":\"rich title\","
        + "\"description\":\"rich description\",\"inputSchema\":{\"type\":\"object\","
        + "\"properties\":{\"x\":{\"type\":\"string\"}},\"required\":[\"x\"]},"
        + "\"outputSchema\":{\"readOnlyHint\":true},\"annotations\":{\"readOnlyHint\":true}},"
        + "{\"name\":\"plain\",\"description\":\"plain description\","
        + "\"inputSchema\":{\"type\":\"object\",\"properties\":{\"x\":{\"type\":\"string\"}}}}]"),
        tools);
  }

  @Test
  void toolsCallBindsTheArgumentsAndHandsOnTheContext() throws Exception {
    // The header is added as "x-user" but the tool reads "X-User", so "hi ada" in the result shows
    // both context passing and case-insensitive lookup. The array [1,2] shows arguments are bound
    // as JSON values, not strings.
    final JsonNode response = call(server(),
        request("tools/call", "{\"name\":\"echo\",\"arguments\":{\"x\":\"hi\",\"n\":[1,2]}}"),
        new McpRequestContext.Builder().addHeader("x-user", "ada").build());
    // "isError":false is written on success because isError is a primitive with no NON_NULL rule.
    assertEquals(MAPPER.readTree("{\"content\":[{\"type\":\"text\",\"text\":\"hi ada\"}],"
        + "\"structuredContent\":{\"n\":[1,2]},\"isError\":false}"), response.path("result"));
  }

  @Test
  void toolsCallFailures() throws Exception {
    // An ordinary exception is expected to come back as a tool result with isError true. Its text
    // is "The tool failed: " followed by the simple class name and the message, not a JSON-RPC
    // error.
    final McpTool failing = new TestTool("failing", ImmutableList.of(), null, (input, context) -> {
      throw new IllegalStateException("disk full");
    });
    // A CuracaoMcpException instead becomes a JSON-RPC error carrying its own code and message.
    final McpTool refusing = new TestTool("refusing", ImmutableList.of(), null, (input, context) -> {
      throw new CuracaoMcpException(-32001, "Not allowed.");
    });
    final McpServer server = new McpServer.Builder("srv", "1")
        .setTools(ImmutableList.of(failing, refusing)).build();

    // A blank name and an unknown name are both expected to be refused as -32602, the
    // invalid-params code.
    assertError(call(server, request("tools/call", "{\"name\":\" \"}")), -32602);
    assertError(call(server, request("tools/call", "{\"name\":\"nope\"}")), -32602);
    // No "structuredContent" appears, because the failing tool built no result of its own.
    assertEquals(MAPPER.readTree("{\"content\":[{\"type\":\"text\",\"text\":"
        + "\"The tool failed: IllegalStateException: disk full\"}],\"isError\":true}"),
        call(server, request("tools/call", "{\"name\":\"failing\"}")).path("result"));
    final JsonNode refused = call(server, request("tools/call", "{\"name\":\"refusing\"}"));
    assertError(refused, -32001);
    assertEquals("Not allowed.", refused.path("error").path("message").asText());
  }

  @Test
  void promptsListAndGet() throws Exception {
    final McpServer server = server();
    // The null title is left out of the listing, and each argument is written as
    // {"name","required"}, as McpPromptArgument orders them.
    assertEquals(MAPPER.readTree("[{\"name\":\"greet\",\"description\":\"Greets.\","
        + "\"arguments\":[{\"name\":\"who\",\"required\":true}]}]"),
        call(server, request("prompts/list", "{}")).path("result").path("prompts"));
    // The result's description comes from the prompt, and its messages are exactly what
    // getMessages returned for "who"="Ada".
    assertEquals(MAPPER.readTree("{\"description\":\"Greets.\",\"messages\":[{\"role\":\"user\","
        + "\"content\":{\"type\":\"text\",\"text\":\"Hello Ada\"}}]}"),
        call(server, request("prompts/get", "{\"name\":\"greet\",\"arguments\":{\"who\":\"Ada\"}}"))
            .path("result"));
  }

  @Test
  void promptsGetRefusesMissingArgumentsAndUnknownPrompts() throws Exception {
    final McpServer server = server();
    // A missing "arguments" object and a blank value for a required argument are both refused as
    // -32602, just like an unknown prompt name.
    assertError(call(server, request("prompts/get", "{\"name\":\"greet\"}")), -32602);
    assertError(call(server,
        request("prompts/get", "{\"name\":\"greet\",\"arguments\":{\"who\":\" \"}}")), -32602);
    assertError(call(server, request("prompts/get", "{\"name\":\"nope\"}")), -32602);
  }

  @Test
  void builderRules() {
    // setTools accepts the duplicate names; the clash between the two "a" tools is only reported
    // by build().
    final McpServer.Builder twins =
        new McpServer.Builder("srv", "1").setTools(ImmutableList.of(echo("a"), echo("a")));
    assertThrows(IllegalArgumentException.class, twins::build);
    // Unlike duplicate tools, an empty version list is refused at once by setProtocolVersions
    // itself.
    assertThrows(IllegalArgumentException.class,
        () -> new McpServer.Builder("srv", "1").setProtocolVersions(ImmutableList.of()));

    // Restricting the server to one version makes supportsProtocolVersion false for LATEST and for
    // null.
    final McpServer old = new McpServer.Builder("srv", "1")
        .setProtocolVersions(ImmutableList.of(McpProtocolVersions.V2024_11_05)).build();
    assertTrue(old.supportsProtocolVersion(McpProtocolVersions.V2024_11_05));
    assertFalse(old.supportsProtocolVersion(McpProtocolVersions.LATEST));
    assertFalse(old.supportsProtocolVersion(null));
  }
}
