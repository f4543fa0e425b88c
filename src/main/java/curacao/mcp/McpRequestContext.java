package curacao.mcp;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Transport-level facts about the request being processed — HTTP headers, the negotiated protocol
 * version, and an open-ended table of transport-specific attributes.
 */
public final class McpRequestContext {

  /** A context with no headers, no protocol version, and no attributes. */
  public static final McpRequestContext EMPTY = new Builder().build();

  /**
   * Keys are lower-cased with Locale.ROOT when added, so lookups must fold case the same way;
   * repeated values for one name keep insertion order.
   */
  private final ImmutableListMultimap<String, String> headers_;

  private final String protocolVersion_;

  private final Map<String, Object> attributes_;

  /**
   * Building here fixes the contents. A name passed twice to putAttribute or putAttributes makes
   * ImmutableMap's build throw IllegalArgumentException, so callers must not repeat attribute
   * names.
   */
  private McpRequestContext(final Builder builder) {
    headers_ = builder.headers_.build();
    protocolVersion_ = builder.protocolVersion_;
    attributes_ = builder.attributes_.build();
  }

  /**
   * Returns the first value of the given header, case-insensitively.
   *
   * @param name the header name
   * @return the first value, or {@code null} when the header is absent
   */
  public @Nullable String getHeader(final @Nonnull String name) {
    // With several values for one header, the value added first wins.
    final List<String> values = getHeaders(name);
    return values.isEmpty() ? null : values.get(0);
  }

  /**
   * Returns all values of the given header, case-insensitively.
   *
   * @param name the header name
   * @return the header values; empty when absent
   */
  public List<String> getHeaders(final @Nonnull String name) {
    Preconditions.checkNotNull(name, "Header name cannot be null.");
    // Locale.ROOT must match addHeader: a default-locale lowercase (Turkish, for example) could
    // fold "I" differently and miss stored keys. An absent header yields an empty list, never
    // null.
    return headers_.get(name.toLowerCase(Locale.ROOT));
  }

  /**
   * Returns the MCP-Protocol-Version header, when sent.
   *
   * @return the protocol version; {@code null} when the header is absent
   */
  public @Nullable String getProtocolVersion() {
    return protocolVersion_;
  }

  /**
   * Returns the attribute table.
   *
   * @return the attributes; never {@code null}
   */
  public Map<String, Object> getAttributes() {
    return attributes_;
  }

  /**
   * Returns a single attribute, checked against the requested type.
   *
   * @param name the attribute name
   * @param type the expected type
   * @param <T> the attribute type
   * @return the attribute cast to the type; {@code null} when absent or of another type
   */
  public @Nullable <T> T getAttribute(final @Nonnull String name, final @Nonnull Class<T> type) {
    Preconditions.checkNotNull(name, "Attribute name cannot be null.");
    Preconditions.checkNotNull(type, "Attribute type cannot be null.");
    final Object value = attributes_.get(name);
    // isInstance is false for null, so an absent attribute and one of another type both come back
    // as null.
    return type.isInstance(value) ? type.cast(value) : null;
  }

  /** The builder for {@link McpRequestContext}. */
  public static final class Builder {

    private final ImmutableListMultimap.Builder<String, String> headers_;

    private String protocolVersion_;

    private final ImmutableMap.Builder<String, Object> attributes_;

    /** Creates an empty builder. */
    public Builder() {
      headers_ = ImmutableListMultimap.builder();
      attributes_ = ImmutableMap.builder();
    }

    /**
     * Adds a header value.
     *
     * @param name the header name (case-insensitive)
     * @param value the value
     * @return this builder
     */
    public Builder addHeader(final @Nonnull String name, final @Nonnull String value) {
      Preconditions.checkNotNull(name, "Header name cannot be null.");
      Preconditions.checkNotNull(value, "Header value cannot be null.");
      // Same Locale.ROOT folding as getHeaders; "Content-Type" and "content-type" land under one
      // key.
      headers_.put(name.toLowerCase(Locale.ROOT), value);
      return this;
    }

    /**
     * Sets the negotiated protocol version.
     *
     * @param protocolVersion the version, or {@code null}
     * @return this builder
     */
    public Builder setProtocolVersion(final @Nullable String protocolVersion) {
      // Stored as given, with no check against the supported versions.
      protocolVersion_ = protocolVersion;
      return this;
    }

    /**
     * Adds an attribute.
     *
     * @param name the attribute name
     * @param value the value
     * @return this builder
     */
    public Builder putAttribute(final @Nonnull String name, final @Nonnull Object value) {
      Preconditions.checkNotNull(name, "Attribute name cannot be null.");
      Preconditions.checkNotNull(value, "Attribute value cannot be null.");
      attributes_.put(name, value);
      return this;
    }

    /**
     * Adds all attributes.
     *
     * @param attributes the attributes
     * @return this builder
     */
    public Builder putAttributes(final @Nonnull Map<String, ?> attributes) {
      Preconditions.checkNotNull(attributes, "Attributes cannot be null.");
      // ImmutableMap's builder rejects null keys and values, so a map holding a null throws
      // NullPointerException here.
      attributes_.putAll(attributes);
      return this;
    }

    /**
     * Builds the request context.
     *
     * @return the request context
     */
    public McpRequestContext build() {
      return new McpRequestContext(this);
    }
  }
}
