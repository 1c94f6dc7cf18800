/*
 * Opens files of type application/x-rpk as Zip7 archives for display in a tree inspector.
 */
package com.talmetra.ceui.inspectors;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.corebounce.zip7.Zip7InputStream;

public class RPKInspector extends AbstractTreeInspector<Zip7InputStream>
{

	private static final String[] SUPPORTED_TYPES = { "application/x-rpk" };

	public RPKInspector()
	{
		super( SUPPORTED_TYPES );
	}

	@Override
	public Zip7InputStream loadFrom( File file ) throws IOException
	{
		RandomAccessFile raf = new RandomAccessFile( file, "r" );
		// If building the stream fails, the file is closed before the exception is rethrown.
		try
		{
			Zip7InputStream stream = new Zip7InputStream( raf );
			stream.closeFileOnly();
			return stream;
		}
		catch ( IOException | RuntimeException e )
		{
			raf.close();
			throw e;
		}
	}
}
