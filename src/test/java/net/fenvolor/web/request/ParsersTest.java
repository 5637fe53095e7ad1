/*
 * Checks the path parsers and the escaper on plain inputs. It covers the number or UUID that ends
 * a path, and the cases that make a parser invalid.
 */
package net.fenvolor.web.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ParsersTest {

  @Test
  public void idParserTakesTheNumberAtTheEndOfThePath() {
    assertEquals(Long.valueOf(42), IdParser.parsePath("/items/42").getId());
    // The query and fragment are cut off before the trailing number is read.
    assertEquals(Long.valueOf(7), IdParser.parsePath("/items/7?sort=name#top").getId());

    // A later non-numeric segment makes the parse invalid, as do null and blank paths.
    assertFalse(IdParser.parsePath("/items/42/name").isValid());
    assertFalse(IdParser.parsePath(null).isValid());
    assertFalse(IdParser.parsePath("  ").isValid());
  }

  @Test
  public void urnParserTakesTheUuidAtTheEndOfThePath() {
    String uuid = "123e4567-e89b-12d3-a456-426614174000";
    UrnParser parser = UrnParser.parsePath("/things/" + uuid + "?x=1");
    assertTrue(parser.isValid());
    assertEquals(uuid, parser.getUrn());

    assertFalse(UrnParser.parsePath("/things/not-a-uuid").isValid());
  }

  @Test
  public void escaperEscapesMarkupAndUrlSpaces() {
    assertEquals("&lt;b&gt;Tom &amp; &quot;Jerry&quot;&lt;/b&gt;",
        Escaper.escapeHtml("<b>Tom & \"Jerry\"</b>"));
    // The space becomes "+" and the "&" is escaped for HTML.
    assertEquals("/search?q=a+b&amp;page=2", Escaper.escapeUrl("/search?q=a b&page=2"));
  }
}
