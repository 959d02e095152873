import com.selnotia.WorkBook;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * A short example of the library, the way a caller uses it.
 *
 *   no argument      builds a small book, recalculates it, writes it as XLSX and XLS, reads the XLSX back
 *   a file name      reads that file and prints the used cells of its first sheet
 *   --show [file]    shows the book in a window through the library's Swing view
 */
public class Example {

	public static void main(String[] args) throws Exception {
		boolean show = args.length > 0 && args[0].equals("--show");
		String file = show ? (args.length > 1 ? args[1] : null) : (args.length > 0 ? args[0] : null);
		WorkBook book = new WorkBook();
		if (file != null) {
			String name = file.toLowerCase();
			if (name.endsWith(".xlsx") || name.endsWith(".xlsm"))
				book.readXLSX(file);
			else if (name.endsWith(".xlsb"))
				book.readXLSB(file);
			else if (name.endsWith(".xml"))
				try (InputStream in = new FileInputStream(file)) {
					book.readXML(in);
				}
			else
				book.read(file);
			if (!show)
				printUsedCells(book);
		} else {
			book.setText(0, 0, "Item");
			book.setText(0, 1, "Price");
			book.setText(1, 0, "Apples");
			book.setNumber(1, 1, 1.25);
			book.setText(2, 0, "Pears");
			book.setNumber(2, 1, 2.5);
			book.setText(3, 0, "Total");
			book.setFormula(3, 1, "SUM(B2:B3)");
			book.recalc();
			printUsedCells(book);
			File xlsx = File.createTempFile("example", ".xlsx");
			File xls = File.createTempFile("example", ".xls");
			book.writeXLSX(xlsx.getPath());
			book.write(xls.getPath());
			System.out.println("wrote " + xlsx + " and " + xls);
			WorkBook back = new WorkBook();
			back.readXLSX(xlsx.getPath());
			back.recalc();
			System.out.println("read back: B4 = " + back.getFormula(3, 1) + " = " + back.getNumber(3, 1));
		}
		if (show)
			Window.show(book);
	}

	static void printUsedCells(WorkBook book) throws Exception {
		for (int row = 0; row <= book.getLastRow(); row++)
			for (int col = 0; col <= book.getLastCol(); col++)
				if (book.getType(row, col) != WorkBook.TypeEmpty)
					System.out.println(cellName(row, col) + "\t" + book.getText(row, col) + "\t" + book.getFormattedText(row, col));
	}

	static String cellName(int row, int col) {
		String name = "";
		for (int c = col + 1; c > 0; c = (c - 1) / 26)
			name = (char) ('A' + (c - 1) % 26) + name;
		return name + (row + 1);
	}

	/** The window: the library's Swing view over the same WorkBook. */
	static class Window {
		static void show(WorkBook book) {
			SwingUtilities.invokeLater(() -> {
				JFrame frame = new JFrame("selnotia");
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.add(book.createView());
				frame.setSize(800, 600);
				frame.setVisible(true);
			});
		}
	}
}
