/*
 * Connects to a PLC over an asynchronous socket, reads a run of contacts or registers of one
 * device type with a Mewtocol command, and keeps sending follow-up requests while the response
 * reports more packets. It then converts the collected 16-bit words into one 0/1 value per bit,
 * aligned to the requested start bit. getAddr and getAddr2 separately turn a start address and a
 * length into a padded end-address string for building commands.
 */
package jp.co.sysarex.protocol.panasonic;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteOrder;
import java.nio.channels.AsynchronousSocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import jp.co.sysarex.process.device.protocol.ProtocolWarnException;
import jp.co.sysarex.protocol.ArrayUtils;

public class FP0H {

  /**
   *
   * メイン.
   *
   * @param args args
   * @throws Exception ex
   */
  public static void main(String[] args) throws Exception {

    String hostName = "192.168.130.79";
    int port = 60005;

    try {
      int readDataLength = 16;

      // Try-with-resources closes the channel. The connect future is awaited for at most 30
      // seconds, and a timeout falls through to the outer catch.
      try (AsynchronousSocketChannel socket = AsynchronousSocketChannel.open()) {

        // ) ソケット接続
        socket.connect(new InetSocketAddress(hostName, port)).get(30000, TimeUnit.MILLISECONDS);

        MewtocolEnumFP0HDeviceType device = MewtocolEnumFP0HDeviceType.DEV_T;
        String startAddr = "2";
        int bitLength = readDataLength;

        int startAddrInt = -1;
        int endAddrInt = -1;
        int bitNo = 0;

        // ) アドレス（デバイス範囲の開始と終端）を作成 RCCでビット値デバイス参照時特別対応
        if ("RCC".equals(device.getFuncType()) && device.isBitDevice()) {

          // For X, Y, R, L and SR, the last character of the address is a hex bit number and the
          // rest is a decimal word number. For example, "123" gives word 12 and bit 3, and with 16
          // bits the end is 12 + (3+16)/16 = 13.
          if (device == MewtocolEnumFP0HDeviceType.DEV_X || device == MewtocolEnumFP0HDeviceType.DEV_Y
              || device == MewtocolEnumFP0HDeviceType.DEV_R || device == MewtocolEnumFP0HDeviceType.DEV_L
              || device == MewtocolEnumFP0HDeviceType.DEV_SR) {
            int baseNo = 0;
            if (startAddr.length() > 1) {
              String strBaseNo = startAddr.substring(0, startAddr.length() - 1);
              baseNo = Integer.parseInt(strBaseNo, 10);
            }
            String strBitNo = startAddr.substring(startAddr.length() - 1, startAddr.length());
            bitNo = Integer.parseInt(strBitNo, 16);

            // ) 開始アドレス
            startAddrInt = baseNo;
            endAddrInt = startAddrInt + (int) ((bitNo + bitLength) / 16);
          } else if (device == MewtocolEnumFP0HDeviceType.DEV_T || device == MewtocolEnumFP0HDeviceType.DEV_C) {

            // For timers and counters, the whole address is a decimal contact number split into
            // word and bit. For example, "2" gives word 0, bit 2, and with 16 bits the end is 0 +
            // (2+15)/16 = 1.
            int baseNo = 0;
            int intAddr = Integer.parseInt(startAddr, 10);
            baseNo = (int) (intAddr / 16);
            bitNo = (int) (intAddr - (baseNo * 16));

            // ) 開始アドレス
            startAddrInt = baseNo;
            endAddrInt = startAddrInt + (int) ((bitNo + bitLength - 1) / 16);
          }
        }

        // The -1 sentinel means neither RCC bit branch ran. The start is then read as plain
        // decimal and the end is start plus length, so "2" with 16 gives 2 to 18.
        if (startAddrInt == -1 || endAddrInt == -1) {
          // ) 開始アドレス
          startAddrInt = Integer.parseInt(startAddr, 10);
          endAddrInt = startAddrInt + bitLength;
        }

        MewtocolComCommand cmd = null;
        // The device's function type selects the command class; the RS and RK commands take no
        // device argument.
        if ("RCC".equals(device.getFuncType())) {
          cmd = new MewtocolComRCCCommand(1, device, startAddrInt, endAddrInt);

        } else if ("RD".equals(device.getFuncType())) {
          cmd = new MewtocolComRDCommand(1, device, startAddrInt, endAddrInt);

        } else if ("RS".equals(device.getFuncType())) {
          cmd = new MewtocolComRSCommand(1, startAddrInt, endAddrInt);

        } else if ("RK".equals(device.getFuncType())) {
          cmd = new MewtocolComRKCommand(1, startAddrInt, endAddrInt);
        }

        // ) ソケットに対しリクエスト
        cmd.writeSocket(socket, 5000);

        // ) レスポンス読取
        MewtocolComCommand res = cmd.readSocket(socket, 5000);

        ArrayList<Short> valueArray = new ArrayList<>();
        valueArray.addAll(Arrays.asList(res.getValues()));

        // ) 次レコード読取
        while (res.hasNextPacket()) {
          MewtocolComCommand cmd1 = new MewtocolComNextDataCommand(cmd);
          cmd1.writeSocket(socket, 5000);
          res = cmd.readSocket(socket, 5000);

          valueArray.addAll(Arrays.asList(res.getValues()));
        }

        // ) Short配列をbyte配列に変換
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Each short is written high byte first, so 0x1234 becomes the bytes 0x12, 0x34.
        for (int i = 0; i < valueArray.size(); i++) {
          Short s = valueArray.get(i);
          byte s0 = (byte) ((s & 0x00FF) >> 0);
          byte s1 = (byte) ((s & 0xFF00) >> 8);
          baos.write(s1);
          baos.write(s0);
        }
        baos.flush();

        byte[] bytes = baos.toByteArray();
        baos.close();

        // ) 値をBoolean配列で取得
        ByteOrder byteOrder = ByteOrder.LITTLE_ENDIAN;

        Boolean[] bools = ArrayUtils.getBoolBitsList(bytes, ByteOrder.LITTLE_ENDIAN, true);
        ArrayList<Boolean> arr = new ArrayList<>();
        for (int i = 0; i < bools.length; i++) {
          arr.add(bools[i]);
        }
        // ) 先頭のビット番号分を切り捨てる
        for (int i = 0; i < bitNo; i++) {
          // Removing the first bitNo entries shifts the list so that it begins at the requested
          // bit inside the start word. With bitNo 2, two entries are dropped.
          arr.remove(0);
        }
        bools = arr.toArray(new Boolean[] {});

        Short[] shorts = new Short[bools.length];
        for (int i = 0; i < bools.length; i++) {
          // Each bit becomes the short 1 or 0.
          shorts[i] = (short) (bools[i] ? 1 : 0);
        }

        // ) Java値を直にとる場合は ArrayUtils.getShortList（byte配列、ByteOrder、空余白分の要否）
        ArrayUtils.getShortList(bytes, byteOrder, true);
        for (int i = 0; i < shorts.length; i++) {
        }


        socket.close();
      }

    } catch (Exception ex) {
      // Any failure, including a connect timeout, a parse error or a read error, is only printed
      // and is not rethrown.
      ex.printStackTrace();
    }
  }

  /**
   * コマンド生成用のアドレスを生成.
   *
   * @param device デバイス種別
   * @param startAddr 開始アドレス
   * @param length 読取データ長
   * @return アドレス
   * @throws Exception 例外
   */
  public static String getAddr(MewtocolEnumFP0HDeviceType device, String startAddr, int length)
      throws Exception {

    // The result is the end address, meaning the start address advanced by length.
    String result = null;

    try {
      String fmt = "%04d";
      // RD devices get a five-digit zero-padded decimal end address; all other devices get four
      // digits.
      if ("RD".equals(device.getFuncType())) {
        fmt = "%05d";
      }

      // A valueType1 of 16 means the address ends in one hex bit digit that follows a decimal word
      // number.
      if (device.getValueType1() == 16) {

        int baseNo = 0;
        int bitNo = 0;
        if (startAddr.length() > 1) {
          String strBaseNo = startAddr.substring(0, startAddr.length() - 1);
          baseNo = Integer.parseInt(strBaseNo, 10);
        }
        // Example: "105" with length 20 gives word 10 and bit 5, so bit + length is 25. The word
        // becomes 10 + 25/16 = 11 and the bit becomes 25 % 16 = 9, so the result is "0119".
        String strBitNo = startAddr.substring(startAddr.length() - 1, startAddr.length());
        bitNo = Integer.parseInt(strBitNo, 16);

        // ) ワード番号（10進3桁）と末尾のビット番号（16進1桁）を連結
        result = String.format("%03d", baseNo + (int) ((bitNo + length) / 16))
            + String.format("%01X", (bitNo + length) % 16);

      } else {

        int baseNo = 0;
        baseNo = Integer.parseInt(startAddr, 10);

        // Example: an RD device with "100" and length 5 gives "00105".
        result = String.format(fmt, baseNo + length);
      }

    } catch (NumberFormatException ex) {
      // Non-decimal word digits or a non-hex last digit map to MEWT7-E0108. Other errors, such as
      // an empty address in the hex-bit branch, where substring throws, map to MEWT7-E0109.
      throw new ProtocolWarnException("MEWT7-E0108",
          "指定のアドレス[" + startAddr + "]に無効な文字が入力されています。:" + ex.getMessage());

    } catch (Exception ex) {
      throw new ProtocolWarnException("MEWT7-E0109",
          "指定のアドレス[" + startAddr + "]の変換で予期せぬエラーが発生しました。:" + ex.getMessage());
    }

    return result;
  }

  /**
   * コマンド生成用のアドレスを生成.
   *
   * @param device デバイス種別
   * @param startAddr 開始アドレス
   * @param length 読取データ長
   * @return アドレス
   * @throws Exception 例外
   */
  public static String getAddr2(MewtocolEnumFP0HDeviceType device, String startAddr, int length)
      throws Exception {

    String result = null;

    try {
      String fmt = "%04d";
      if ("RD".equals(device.getFuncType())) {
        fmt = "%05d";
      }

      // This method differs from getAddr only for RCC bit devices. Those get a word-only
      // four-digit result with the bit digit dropped, so "105" with length 20 gives "0011".
      if ("RCC".equals(device.getFuncType()) && device.isBitDevice()) {
        if (device.getValueType1() == 16) {

          int baseNo = 0;
          int bitNo = 0;
          if (startAddr.length() > 1) {
            String strBaseNo = startAddr.substring(0, startAddr.length() - 1);
            baseNo = Integer.parseInt(strBaseNo, 10);
          }
          String strBitNo = startAddr.substring(startAddr.length() - 1, startAddr.length());
          bitNo = Integer.parseInt(strBitNo, 16);

          // ) ワード単位の指定
          result = String.format("%04d", baseNo + (int) ((bitNo + length) / 16));

        } else {

          int baseNo = 0;
          baseNo = Integer.parseInt(startAddr, 10);

          // An RCC bit device whose valueType1 is not 16 is treated as a plain decimal address
          // plus length, as in the general branch below.
          result = String.format(fmt, baseNo + length);
        }


      } else {

        int baseNo = 0;
        baseNo = Integer.parseInt(startAddr, 10);

        result = String.format(fmt, baseNo + length);
      }

    } catch (NumberFormatException ex) {
      throw new ProtocolWarnException("MEWT7-E0108",
          "指定のアドレス[" + startAddr + "]に無効な文字が入力されています。:" + ex.getMessage());

    } catch (Exception ex) {
      throw new ProtocolWarnException("MEWT7-E0109",
          "指定のアドレス[" + startAddr + "]の変換で予期せぬエラーが発生しました。:" + ex.getMessage());
    }

    return result;
  }
}
