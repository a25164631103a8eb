/*
 * Holds the picocli options shared by the file-transfer client and server. Each field keeps its
 * default when its option is absent.
 */
package examples.filetransfer;

import picocli.CommandLine;

public class FileTransferCLI {
  @CommandLine.Option(names = {"-ip", "--ip-address"}, description = "Connect to this address")
  String ip = "127.0.0.1";

  /**
   * Stored as a short, so ports above 32767 cannot be given.
   */
  @CommandLine.Option(names = {"-p", "--port"}, description = "Connect to this port")
  short port = 12345;

  @CommandLine.Option(names = {"-url", "--url"}, description = "File URL")
  String url =
      "https://drive.google.com/uc?export=download&id=16YPfBIvv63rm7Yu1zsKwA8zp9ZVeYxvG";

  @CommandLine.Option(names = {"-f", "--file"}, description = "Path of file")
  String file = "test_file.iso";
}
