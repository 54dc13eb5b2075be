/*
 * Contract each wire pack keeps: a type number, write and read.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public interface Pack {
	short getPackType();

	void write(DataOutputX out);

	Pack read(DataInputX in);
}
