package curacao.mcp.prompts;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/** A prompt argument, written into prompts/list as {@code {"name":…,"required":…}}. */
@JsonPropertyOrder({"name", "required"})
public final class McpPromptArgument {

  private final String name_;

  // When true, prompts/get refuses a missing or blank value with -32602.
  private final boolean required_;

  /**
   * Creates an argument.
   *
   * @param name the argument name
   * @param required whether prompts/get needs a non-blank value for it
   */
  public McpPromptArgument(final @Nonnull String name, final boolean required) {
    // A null name fails here, when the argument is made, rather than later when prompts/list is
    // written.
    name_ = Preconditions.checkNotNull(name, "Argument name cannot be null.");
    required_ = required;
  }

  /**
   * Returns the argument name.
   *
   * @return the name
   */
  public String getName() {
    return name_;
  }

  /**
   * Reports whether the argument is required.
   *
   * @return {@code true} when required
   */
  public boolean isRequired() {
    return required_;
  }
}
