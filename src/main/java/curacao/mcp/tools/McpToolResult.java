package curacao.mcp.tools;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/** The result of a tool call, written as the tools/call result. */
@JsonPropertyOrder({"content", "structuredContent", "isError"})
public final class McpToolResult {

  private final List<Map<String, Object>> content_;

  private final boolean error_;

  private final Map<String, Object> structuredContent_;

  private McpToolResult(final Builder builder) {
    // Text becomes one text block. No text gives an empty list, which is still written as
    // "content":[] because this property has no NON_NULL rule.
    content_ =
        builder.text_ == null
            ? ImmutableList.of()
            : ImmutableList.of(ImmutableMap.of("type", "text", "text", builder.text_));
    // isError is always written, including when it is false.
    error_ = builder.error_;
    // The map is copied at build time, so later changes to the caller's map do not show.
    // ImmutableMap.copyOf throws on null keys or values.
    structuredContent_ =
        builder.structuredContent_ == null ? null : ImmutableMap.copyOf(builder.structuredContent_);
  }

  /**
   * Returns the content blocks.
   *
   * @return the content; empty when no text was set
   */
  @JsonProperty("content")
  public List<Map<String, Object>> getContent() {
    return content_;
  }

  /**
   * Reports whether the tool failed.
   *
   * @return {@code true} for a failure
   */
  @JsonProperty("isError")
  public boolean isError() {
    return error_;
  }

  /**
   * Returns the structured content.
   *
   * @return the structured content; {@code null} when not set
   */
  @JsonProperty("structuredContent")
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public @Nullable Map<String, Object> getStructuredContent() {
    return structuredContent_;
  }

  /** The builder for {@link McpToolResult}. */
  public static final class Builder {

    /**
     * Each setter overwrites the earlier value. build can run more than once, and each result gets
     * its own copies.
     */
    private String text_;

    private boolean error_;

    private Map<String, Object> structuredContent_;

    /**
     * Sets the text content.
     *
     * @param text the text
     * @return this builder
     */
    public Builder setText(final @Nullable String text) {
      text_ = text;
      return this;
    }

    /**
     * Marks the result as a failure.
     *
     * @param error {@code true} for a failure
     * @return this builder
     */
    public Builder setError(final boolean error) {
      error_ = error;
      return this;
    }

    /**
     * Sets the structured content, matching the tool's output schema.
     *
     * @param structuredContent the structured content, or {@code null}
     * @return this builder
     */
    public Builder setStructuredContent(final @Nullable Map<String, Object> structuredContent) {
      structuredContent_ = structuredContent;
      return this;
    }

    /**
     * Builds the result.
     *
     * @return the result
     */
    public McpToolResult build() {
      return new McpToolResult(this);
    }
  }
}
