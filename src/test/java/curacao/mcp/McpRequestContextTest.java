/*
 * Checks two lookups of McpRequestContext: header names match regardless of case, and every value
 * added under a name is kept in insertion order. Attributes come back only when the requested type
 * matches, and a name put twice is refused when the builder builds.
 */
package curacao.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableList;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class McpRequestContextTest {

  @Test
  void headersIgnoreCaseEvenUnderATurkishLocaleAndTheFirstValueWins() {
    final Locale saved = Locale.getDefault();
    // Under the Turkish locale, a locale-sensitive case change turns "i" and "I" into dotted or
    // dotless forms, so these names only match if the context folds case independently of the
    // default locale.
    Locale.setDefault(new Locale("tr", "TR"));
    try {
      final McpRequestContext context = new McpRequestContext.Builder()
          .addHeader("MCP-SESSION-ID", "first")
          .addHeader("mcp-session-id", "second")
          .build();
      assertEquals("first", context.getHeader("Mcp-Session-Id"));
      assertEquals(ImmutableList.of("first", "second"), context.getHeaders("MCP-Session-ID"));
      assertNull(context.getHeader("Accept"));
      assertTrue(context.getHeaders("Accept").isEmpty());
    } finally {
      // Restored in finally so that the changed default locale cannot leak into other tests
      // running in the same JVM.
      Locale.setDefault(saved);
    }
  }

  @Test
  void attributesAreTypeCheckedAndNamedOnce() {
    final McpRequestContext context =
        new McpRequestContext.Builder().putAttribute("user", "ada").build();
    assertEquals("ada", context.getAttribute("user", String.class));
    // A String stored under "user" and asked for as Integer yields null rather than a cast
    // failure.
    assertNull(context.getAttribute("user", Integer.class));

    // Both puts run outside assertThrows, so the duplicate name must only be refused by build().
    final McpRequestContext.Builder twice =
        new McpRequestContext.Builder().putAttribute("user", "ada").putAttribute("user", "bob");
    assertThrows(IllegalArgumentException.class, twice::build);
  }
}
