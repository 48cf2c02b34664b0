package app.ble;

/**
 * Six-byte BLE commands that TransferTask writes directly; changing an array's contents affects
 * every later transfer.
 */
public final class CommandTable {

  public static final CommandTable instance = new CommandTable();

  // start commands, chosen by the length of the data to be sent
  public static final byte[] cmd8192 = { (byte) 170, (byte) 87, (byte) 0, (byte) 0, (byte) 32, (byte) 0 };

  public static final byte[] cmd7500 = { (byte) 170, (byte) 87, (byte) 0, (byte) 0, (byte) 29, (byte) 76 };

  public static final byte[] cmd128000 = { (byte) 170, (byte) 87, (byte) 0, (byte) 1, (byte) 244, (byte) 0 };

  public static final byte[] cmd134400 = { (byte) 170, (byte) 87, (byte) 0, (byte) 2, (byte) 13, (byte) 0 };

  // packet headers for the display and save modes
  public static final byte[] displayHeader = { (byte) 170, (byte) 85, (byte) 0, (byte) 0, (byte) 0, (byte) 0 };

  /**
   * TransferTask copies all six bytes of this header but only the first three of displayHeader.
   */
  public static final byte[] saveHeader = { (byte) 170, (byte) 85, (byte) 0, (byte) 0, (byte) 1, (byte) 0 };

  public static final byte[] confirmCommand = { (byte) 170, (byte) 88, (byte) 0, (byte) 0, (byte) 0, (byte) 0 };
}
