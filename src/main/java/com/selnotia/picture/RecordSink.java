package com.selnotia.picture;

import com.selnotia.io.DataSink;

/**
 * What the records of a drawing are written into besides the drawing stream: told where in the
 * stream the OBJ record of a shape goes (after its client data) and where its TXO record goes
 * (after its client text box), and asked for the properties of a chart frame.
 */
public interface RecordSink {
	void assignIndex(DataSink loc, Object context, DrawObject shape) throws Exception;

	void assignLinkIndex(DataSink loc, Object context, DrawObject shape) throws Exception;

	void writeStyleProps(DataSink loc, Object context, ShapeProperties props, ChartFrame frame) throws Exception;
}
