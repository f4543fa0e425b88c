package curacao.mcp.tools;

import curacao.mcp.McpRequestContext;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/** A tool the server lists and calls; a caller implements it and hands it to the server. */
public interface McpTool {

  /**
   * Returns the unique tool name.
   *
   * @return the name
   */
  String getName();

  /**
   * Returns the human-readable title.
   *
   * @return the title; {@code null} when the tool has none
   */
  @Nullable
  String getTitle();

  /**
   * Returns the description shown to the model.
   *
   * @return the description
   */
  String getDescription();

  /**
   * Returns the JSON Schema of each input property, by property name.
   *
   * @return the input properties
   */
  Map<String, Object> getInputProperties();

  /**
   * Returns the names of the required input properties.
   *
   * @return the required properties; empty when none
   */
  List<String> getRequiredProperties();

  /**
   * Returns the JSON Schema of the structured content.
   *
   * @return the output schema; {@code null} when the tool has none
   */
  @Nullable
  Map<String, Object> getOutputSchema();

  /**
   * Returns the tool annotations.
   *
   * @return the annotations; {@code null} when the tool has none
   */
  @Nullable
  Map<String, Object> getAnnotations();

  /**
   * Calls the tool.
   *
   * @param input the arguments, bound from JSON
   * @param context the transport facts
   * @return the result
   * @throws Exception when the tool fails
   */
  McpToolResult call(Map<String, Object> input, McpRequestContext context) throws Exception;
}
