package com.solvarex.appyglam;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import org.junit.Test;

/** Every id aapt gave a resource (target/aapt/R.txt) is the one in the checked-in R.java. */
public class RIdsTest {
  @Test
  public void checkedInRMatchesAapt() throws Exception {
    for (String line : Files.readAllLines(Paths.get("target/aapt/R.txt"))) {
      // "int string app_name 0x7f0a0000" or "int[] styleable Theme { 0x7f010000, ... }"
      String[] f = line.split(" ", 4);
      Object actual = Class.forName("com.solvarex.appyglam.R$" + f[1]).getField(f[2]).get(null);
      if (f[0].equals("int[]")) {
        String body = f[3].replaceAll("[{} ]", "");
        int[] expected = body.isEmpty() ? new int[0]
            : Arrays.stream(body.split(",")).mapToInt(s -> Integer.decode(s)).toArray();
        assertEquals(line, Arrays.toString(expected), Arrays.toString((int[]) actual));
      } else {
        assertEquals(line, (int) Long.decode(f[3]).longValue(), ((Integer) actual).intValue());
      }
    }
  }
}
