package curacao.mcp.prompts;

import curacao.mcp.McpRequestContext;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/** A prompt the server lists and renders; a caller implements it and hands it to the server. */
public interface McpPrompt {

  /**
   * Returns the unique prompt name.
   *
   * @return the name
   */
  String getName();

  /**
   * Returns the human-readable title.
   *
   * @return the title; {@code null} when absent
   */
  @Nullable
  String getTitle();

  /**
   * Returns the description.
   *
   * @return the description; {@code null} when absent
   */
  @Nullable
  String getDescription();

  /**
   * Returns the declared arguments.
   *
   * @return the arguments; empty when none
   */
  List<McpPromptArgument> getArguments();

  /**
   * Renders the prompt's messages, as the protocol writes them: {@code
   * [{"role":"user","content":{"type":"text","text":…}}]}.
   *
   * @param arguments the arguments, bound as strings
   * @param context the transport facts
   * @return the messages
   * @throws Exception when the prompt fails
   */
  List<Map<String, Object>> getMessages(Map<String, String> arguments, McpRequestContext context)
      throws Exception;
}
