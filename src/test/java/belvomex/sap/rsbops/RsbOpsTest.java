/*
 * Tests two ops through Engine.run: rsbWriteItem, which writes an item's attributes to a file, and
 * rsbVerifyScript, which checks a signed script against a certificate. Each test keeps its files
 * in a fresh JUnit temporary directory. The verify tests sign the SCRIPT text with the PKCS#8 key
 * that signer() reads from the test resources. sign() appends the base64 signature as a trailing
 * comment. SUCCESS is expected only when the script bytes are unchanged and the key pairs with the
 * certificate named in CERTIFICATE.
 */
package belvomex.sap.rsbops;

import static belvomex.Engine.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import belvomex.sap.RSBException;
import belvomex.sap.RSBItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RsbOpsTest
{
  /**
   * Every verify call passes this input; its key must pair with the private key signer() loads, or
   * even the success test fails.
   */
  private static final String CERTIFICATE = "certificate=src/test/resources/signer.crt";
  /**
   * The trailing rsb:other comment is part of the bytes that sign() signs, and a successful
   * verification must return its text as the rsb:other attribute.
   */
  private static final String SCRIPT = "<rsb:script xmlns:rsb=\"http://www.belvomex.com/ns/rsbscript/2\">\n"
    + "  <rsb:set attr=\"x\" value=\"1\"/>\n</rsb:script>\n<!--rsb:other=signed on 2026-12-17-->\n";

  @TempDir
  File dir;

  private static String read(File file) throws Exception
  {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  @Test
  void writeItemWritesTheMatchingAttributesOverTheFile() throws Exception
  {
    File file = new File(dir, "item.xml");
    // This text is longer than either expected output, so if the op did not truncate the file, a
    // leftover tail would break the exact comparisons.
    Files.write(file.toPath(), "an older and longer text that is overwritten".getBytes(StandardCharsets.UTF_8));
    // Only names that start with the prefix are written, so city is dropped; the repeated
    // contact:mail gives two attr elements in input order, and the ampersand must come back as
    // &amp;.
    run("rsbWriteItem", "file=" + file, "prefix=contact:", "contact:name=Jane & Co", "contact:mail=a@example.com",
      "contact:mail=b@example.com", "city=left out");
    assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<item>\n"
      + "  <attr name=\"contact:name\">Jane &amp; Co</attr>\n"
      + "  <attr name=\"contact:mail\">a@example.com</attr>\n"
      + "  <attr name=\"contact:mail\">b@example.com</attr>\n"
      + "</item>\n", read(file));

    // The expected vCard keeps fn and drops company, and every line ends with CRLF.
    run("rsbWriteItem", "file=" + file, "format=VCARD", "cardpropertyonly=true", "fn=Jane Doe", "company=Left out");
    assertEquals("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Jane Doe\r\nEND:VCARD\r\n", read(file));
  }

  @Test
  void writeItemRefusesAnExistingFileWithoutOverwriteAndAnEmptyName() throws Exception
  {
    File file = new File(dir, "item.json");
    Files.write(file.toPath(), "kept".getBytes(StandardCharsets.UTF_8));
    // The refusal must leave the existing content untouched, which the next assertion checks.
    assertEquals("File exists and overwrite is set to false.",
      assertThrows(RSBException.class, () -> run("rsbWriteItem", "file=" + file, "overwrite=false", "a=b")).getMessage());
    assertEquals("kept", read(file));
    // An empty file= value is reported as a null file name, not as a missing file.
    assertEquals("The file name cannot be null.",
      assertThrows(RSBException.class, () -> run("rsbWriteItem", "file=", "a=b")).getMessage());
  }

  private static String sign(String script, PrivateKey key) throws Exception
  {
    // SHA256withRSA over the UTF-8 bytes of the script alone, so the op must hash exactly the text
    // that comes before the signature comment.
    Signature signature = Signature.getInstance("SHA256withRSA");
    signature.initSign(key);
    signature.update(script.getBytes(StandardCharsets.UTF_8));
    // The signature comment is appended after the whole script, including its rsb:other line.
    return script + "<!--rsb:signature=" + Base64.getEncoder().encodeToString(signature.sign()) + "-->\n";
  }

  private static PrivateKey signer() throws Exception
  {
    // The PEM file is read as ASCII. Removing the armor lines and decoding with the MIME decoder,
    // which skips line breaks, leaves the DER bytes of a PKCS#8 key.
    String pem = new String(Files.readAllBytes(Paths.get("src/test/resources/signer.key")), StandardCharsets.US_ASCII);
    byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
    return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
  }

  @Test
  void verifyScriptAcceptsAScriptSignedWithTheCertificatesKey() throws Exception
  {
    File file = new File(dir, "script.rsb");
    Files.write(file.toPath(), sign(SCRIPT, signer()).getBytes(StandardCharsets.UTF_8));
    RSBItem[] items = run("rsbVerifyScript", CERTIFICATE, "file=" + file);
    assertEquals(1, items.length);
    assertEquals("SUCCESS", items[0].getAttr("rsb:result"));
    // The text after rsb:other= in the script's comment comes back unchanged.
    assertEquals("signed on 2026-12-17", items[0].getAttr("rsb:other"));
  }

  @Test
  void verifyScriptFailsForAChangedScriptOrAnotherKey() throws Exception
  {
    // The signature comment stays intact, but the signed bytes now differ by one character.
    String changed = sign(SCRIPT, signer()).replace("value=\"1\"", "value=\"2\"");
    // Data is given together with a file that does not exist, and the op still returns a result,
    // so data is verified without reading the file.
    RSBItem[] items = run("rsbVerifyScript", CERTIFICATE, "data=" + changed, "file=no such file");
    assertEquals("FAILURE", items[0].getAttr("rsb:result"));
    assertEquals("The signature does not match: the script was changed after signing or signed with another key.",
      items[0].getAttr("rsb:reason"));
    // A failed verification does not report the script's rsb:other comment.
    assertEquals(null, items[0].getAttr("rsb:other"));

    // A freshly generated 2048-bit key gives a well-formed signature that still cannot match the
    // certificate's key.
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    items = run("rsbVerifyScript", CERTIFICATE, "data=" + sign(SCRIPT, generator.generateKeyPair().getPrivate()));
    assertEquals("FAILURE", items[0].getAttr("rsb:result"));
  }

  @Test
  void verifyScriptNeedsDataOrAFile()
  {
    // With neither input, the op throws instead of returning a FAILURE item.
    assertEquals("Either data or file must be specified to verify a script.",
      assertThrows(RSBException.class, () -> run("rsbVerifyScript", CERTIFICATE)).getMessage());
  }
}
