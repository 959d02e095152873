package com.selnotia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.selnotia.core.BookException;
import com.sun.net.httpserver.HttpServer;

/**
 * Jobs 7 (CSV and tabbed text: setCSVString, setTabbedText, writeCSV, the CSV separator, text
 * files read through WorkBook.read) and 34 (reading a workbook from a URL), through WorkBook.
 */
class FilesTextAndUrlTest {

	@TempDir
	Path dir;

	private static String csv(WorkBook book) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.writeCSV(out);
		return out.toString(StandardCharsets.UTF_8).replace("\uFEFF", "");
	}

	@Test
	void job7CsvWrittenAndReadBack() throws Exception {
		WorkBook book = new WorkBook();
		book.setCSVString("Item,Price\nApples,1.25\nPears,2.5\n");
		book.setFormula(3, 1, "SUM(B2:B3)");
		Path file = dir.resolve("prices.csv");
		book.writeCSV(file.toString());
		WorkBook back = new WorkBook();
		back.read(file.toString());
		assertEquals("Apples", back.getText(1, 0));
		assertEquals(WorkBook.TypeNumber, back.getType(1, 1));
		assertEquals(3.75, back.getNumber(3, 1), 1e-9);
	}

	@Test
	void job34ReadUrl() throws Exception {
		WorkBook book = new WorkBook();
		book.setText(0, 0, "name");
		book.setNumber(1, 0, 42);
		book.setFormula(2, 0, "A2*2");
		ByteArrayOutputStream xls = new ByteArrayOutputStream();
		book.write(xls);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/book.xls", exchange -> {
			exchange.sendResponseHeaders(200, xls.size());
			exchange.getResponseBody().write(xls.toByteArray());
			exchange.close();
		});
		server.start();
		try {
			String base = "http://localhost:" + server.getAddress().getPort() + "/";
			WorkBook back = new WorkBook();
			back.readURL(base + "book.xls");
			assertEquals("name", back.getText(0, 0));
			assertEquals("=A2*2", back.getFormula(2, 0));
			assertEquals(84, back.getNumber(2, 0), 1e-9);
			// read(name) takes an http: name for a URL too
			WorkBook byName = new WorkBook();
			byName.read(base + "book.xls");
			assertEquals(42, byName.getNumber(1, 0), 1e-9);
			assertThrows(FileNotFoundException.class, () -> new WorkBook().readURL(base + "none.xls"));
		} finally {
			server.stop(0);
		}
		Path file = dir.resolve("book.csv");
		book.writeCSV(file.toString());
		WorkBook fromFileUrl = new WorkBook();
		fromFileUrl.readURL(file.toUri().toURL().toString());
		assertEquals("name", fromFileUrl.getText(0, 0));
		assertEquals(84, fromFileUrl.getNumber(2, 0), 1e-9);
		assertThrows(MalformedURLException.class, () -> new WorkBook().readURL("localhost/book.xls"));
	}

	/** Quotes: separators, doubled quotes and line breaks inside quoted fields, both ways. */
	@Test
	void quotedFields() throws Exception {
		WorkBook book = new WorkBook();
		book.setCSVString("\"x,y\",\"he said \"\"hi\"\"\",\"line1\r\nline2\",,end\r\n1\n");
		assertEquals("x,y", book.getText(0, 0));
		assertEquals("he said \"hi\"", book.getText(0, 1));
		assertEquals("line1\r\nline2", book.getText(0, 2));
		assertEquals(WorkBook.TypeEmpty, book.getType(0, 3));
		assertEquals("end", book.getText(0, 4));
		assertEquals(1, book.getNumber(1, 0), 1e-9);
		assertEquals("\"x,y\",\"he said \"\"hi\"\"\",\"line1\r\nline2\",,end\r\n1,,,,\r\n", csv(book));
	}

	/** A quoted line break ends no line, and a field that does not start with a quote keeps the quotes in it. */
	@Test
	void quotesInsideFieldsAndLineBreaksInQuotes() throws Exception {
		WorkBook book = new WorkBook();
		for (int row = 0; row < 3; row++)
			book.setText(row, 0, "old");
		book.setTabbedText(0, 0, false, "\"p\nq\"\t1\n\t2\n");
		assertEquals("p\nq", book.getText(0, 0));
		assertEquals(WorkBook.TypeEmpty, book.getType(1, 0));
		assertEquals("old", book.getText(2, 0));
		book.setCSVString("12\" pizza,3\nnext,4\n");
		assertEquals("12\" pizza", book.getText(0, 0));
		assertEquals(3, book.getNumber(0, 1), 1e-9);
		assertEquals("next", book.getText(1, 0));
	}

	/** The separator set is the one read and written, and the one quoted; none set reads commas or tabs, whichever the text has more of. */
	@Test
	void separator() throws Exception {
		WorkBook book = new WorkBook();
		assertEquals(',', book.getCSVSeparator());
		book.setCSVSeparator(';');
		book.setCSVString("a;\"b;c\";d,e\n");
		assertEquals("b;c", book.getText(0, 1));
		assertEquals("d,e", book.getText(0, 2));
		assertEquals("a;\"b;c\";d,e\r\n", csv(book));
		Path file = dir.resolve("semi.txt");
		Files.write(file, "1;2\n".getBytes(StandardCharsets.UTF_8));
		WorkBook read = new WorkBook();
		read.setCSVSeparator(';');
		read.read(file.toString());
		assertEquals(2, read.getNumber(0, 1), 1e-9);
		WorkBook guess = new WorkBook();
		guess.setCSVSeparator('\0');
		guess.setCSVString("a\tb,c\n1\t2\n");
		assertEquals("b,c", guess.getText(0, 1));
		guess.setCSVString("a\tb,c,d\n");
		assertEquals("a\tb", guess.getText(0, 0));
		assertEquals("d", guess.getText(0, 2));
	}

	/** A field reads as a typed entry would: numbers, dates, percentages, logicals and errors with their formats; leading zeros stay text. */
	@Test
	void numbersAndTextWhenRead() throws Exception {
		WorkBook book = new WorkBook();
		book.setCSVString("TRUE,50%,1/2/2020,\"1,000\",#N/A,007,\"12\",x y,=1+2,36:00:00\n");
		assertEquals(WorkBook.TypeLogical, book.getType(0, 0));
		assertEquals(0.5, book.getNumber(0, 1), 1e-9);
		assertEquals("50%", book.getFormattedText(0, 1));
		assertEquals(43832, book.getNumber(0, 2), 1e-9);
		assertEquals("1/2/2020", book.getFormattedText(0, 2));
		assertEquals("1,000", book.getFormattedText(0, 3));
		assertEquals(WorkBook.TypeError, book.getType(0, 4));
		assertEquals(WorkBook.TypeText, book.getType(0, 5));
		assertEquals("007", book.getText(0, 5));
		assertEquals(12, book.getNumber(0, 6), 1e-9);
		assertEquals(WorkBook.TypeText, book.getType(0, 7));
		assertEquals(WorkBook.TypeText, book.getType(0, 8));
		assertEquals(1.5, book.getNumber(0, 9), 1e-9);
		assertEquals("36:00:00", book.getFormattedText(0, 9));
		// written as shown, read back as the same values
		WorkBook back = new WorkBook();
		back.read(new ByteArrayInputStream(csv(book).getBytes(StandardCharsets.UTF_8)));
		for (int col = 0; col < 10; col++)
			assertEquals(book.getFormattedText(0, col), back.getFormattedText(0, col));
		assertEquals(WorkBook.TypeLogical, back.getType(0, 0));
	}

	/** Values read with one number format share one format of the book, which a file keeps once. */
	@Test
	void valuesOfOneFormatShareIt() throws Exception {
		WorkBook book = new WorkBook();
		book.setCSVString("3/15/2024\n3/16/2024\n5%\n6%\n");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.writeXLSX(out);
		String sheet = RoundTrip.part(out.toByteArray(), "xl/worksheets/sheet1.xml");
		java.util.function.Function<String, String> style = ref -> sheet.replaceAll("(?s).*<c r=\"" + ref + "\" s=\"(\\d+)\".*", "$1");
		assertEquals(style.apply("A1"), style.apply("A2"));
		assertEquals(style.apply("A3"), style.apply("A4"));
	}

	/** Tabbed text goes into the range from the cell given, with the formats its values imply or without; the CSV separator stays. */
	@Test
	void tabbedTextIntoRange() throws Exception {
		WorkBook book = new WorkBook();
		book.setTabbedText(2, 1, true, "p\t\"q\tr\"\n4\t2/3/2021\n");
		assertEquals(WorkBook.TypeEmpty, book.getType(2, 0));
		assertEquals("p", book.getText(2, 1));
		assertEquals("q\tr", book.getText(2, 2));
		assertEquals(4, book.getNumber(3, 1), 1e-9);
		assertEquals("2/3/2021", book.getFormattedText(3, 2));
		assertEquals(',', book.getCSVSeparator());
		book.setTabbedText(5, 1, false, "p\t0.5\n4\t2/3/2021\n");
		assertEquals(44230, book.getNumber(6, 2), 1e-9);
		assertEquals("44230", book.getFormattedText(6, 2));
		assertEquals(0.5, book.getNumber(5, 2), 1e-9);
	}

	/** writeCSV writes the active sheet, and replaces a file that is there. */
	@Test
	void csvOfActiveSheetReplacesFile() throws Exception {
		WorkBook book = new WorkBook();
		book.setNumSheets(2);
		book.setText(0, 0, "first");
		book.setSheet(1);
		book.setCSVString("second,2\n");
		assertEquals("second,2\r\n", csv(book));
		book.setSheet(0);
		assertEquals("first", book.getText(0, 0));
		Path file = dir.resolve("old.csv");
		Files.write(file, "old,old,old\nold\nold\n".getBytes(StandardCharsets.UTF_8));
		book.writeCSV(file.toString());
		assertEquals("first\r\n", new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replace("\uFEFF", ""));
		assertEquals(1, dir.toFile().list().length);
		assertEquals("", csv(new WorkBook()));
		// a sheet whose cells start at C2 is written from A1, as it is read back
		WorkBook offset = new WorkBook();
		offset.setText(1, 2, "x");
		assertEquals(",,\r\n,,x\r\n", csv(offset));
	}

	/** Text files: a UTF-16 byte order mark, the password options, and what is no text or no file. */
	@Test
	void readingTextFiles() throws Exception {
		Path unicode = dir.resolve("u.txt");
		Files.write(unicode, "\uFEFF\u00e9\t2\n3\t\u65e5\n".getBytes(StandardCharsets.UTF_16LE));
		WorkBook book = new WorkBook();
		book.setCSVSeparator('\t');
		book.read(unicode.toString(), "unused");
		assertEquals("\u00e9", book.getText(0, 0));
		assertEquals(3, book.getNumber(1, 0), 1e-9);
		assertEquals("\u65e5", book.getText(1, 1));
		Path binary = dir.resolve("b.bin");
		Files.write(binary, new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
		assertThrows(BookException.class, () -> new WorkBook().read(binary.toString()));
		assertThrows(FileNotFoundException.class, () -> new WorkBook().read(dir.resolve("none.csv").toString()));
		assertThrows(FileNotFoundException.class, () -> new WorkBook().writeCSV(dir.resolve("no/dir.csv").toString()));
	}
}
