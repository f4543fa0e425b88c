package curacao.mcp;

import com.google.common.collect.ImmutableList;

import java.util.List;

/** The protocol versions this library negotiates, newest first. */
public interface McpProtocolVersions {

  /**
   * Versions are dated strings. ALL must stay newest first, because a server that cannot match the
   * requested version falls back to its list's first entry.
   */
  String V2024_11_05 = "2024-11-05";
  String V2025_03_26 = "2025-03-26";
  String V2025_06_18 = "2025-06-18";
  String V2025_11_25 = "2025-11-25";

  /** The most recent protocol version this library understands. */
  String LATEST = V2025_11_25;

  /** All supported versions, newest first. A server offers the client its newest match. */
  List<String> ALL = ImmutableList.of(V2025_11_25, V2025_06_18, V2025_03_26, V2024_11_05);

  /**
   * The protocol version assumed when a client omits the MCP-Protocol-Version header on a request
   * after initialization.
   */
  String ASSUMED_WITHOUT_HEADER = V2025_03_26;
}
