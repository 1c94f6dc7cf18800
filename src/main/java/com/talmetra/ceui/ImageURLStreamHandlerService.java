/*
 * Serves image URLs as PNG streams. getInputStream splits the URL into its authority and path,
 * strips a zoom marker from the file name, and asks the supplied function for an ImageDescriptor.
 * It then writes that descriptor's image data at the chosen zoom as PNG into a piped stream and
 * returns the stream's reading side. connect does nothing.
 */
package com.talmetra.ceui;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.function.BiFunction;

import org.corebounce.io.PipedInputOuputStream;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.osgi.service.url.AbstractURLStreamHandlerService;

class ImageURLStreamHandlerService extends AbstractURLStreamHandlerService {
	
	/**
	 * Takes the URL authority and the path with any zoom marker removed; a null result becomes a
	 * FileNotFoundException.
	 */
	private final BiFunction<String, String, ImageDescriptor> imageDescriptorSupplier;

	/**
	 * Creates a new image stream handler.
	 * @param imageDescriptorSupplier  a function (authority, path) -> ImageDescriptor
	 */
	public ImageURLStreamHandlerService(BiFunction<String, String, ImageDescriptor> imageDescriptorSupplier) {
		this.imageDescriptorSupplier = imageDescriptorSupplier;
	}
	
	@Override
	public URLConnection openConnection(URL imageUrl) throws IOException {
		return new URLConnection(imageUrl) {
			
			private static final String ZOOM_150_SUFFIX = "@1.5x";

			private static final String ZOOM_200_SUFFIX = "@2x";

			@Override
			public void connect() throws IOException {
				
			}
			@Override
			public InputStream getInputStream() throws IOException {
				// not closed here: the returned input stream reads from it
				PipedInputOuputStream pios = new PipedInputOuputStream(-1);
				ImageLoader loader = new ImageLoader();
				
				final String ws = getURL().getAuthority();
				String location = getURL().getPath();
				int index = location.lastIndexOf('.');
				String suffix = location.substring(index);
				String trim = location.substring(0, location.length() - suffix.length());
				int zoom = 100;
				if (trim.endsWith(ZOOM_150_SUFFIX)) {
					zoom = 150;
					String trimmedSuffix = trim.substring(0, trim.length() - ZOOM_150_SUFFIX.length());
					location = trimmedSuffix + suffix;
				} else if (trim.endsWith(ZOOM_200_SUFFIX)) {
					zoom = 200;
					String trimmedSuffix = trim.substring(0, trim.length() - ZOOM_200_SUFFIX.length());
					location = trimmedSuffix + suffix;
				}
				try {
					ImageDescriptor descriptor = imageDescriptorSupplier.apply(ws, location);
					if (descriptor == null) {
						throw new FileNotFoundException(imageUrl.getPath());
					}
					loader.data = new ImageData[] { descriptor.getImageData(zoom) }; 
				} catch (FileNotFoundException e) {
					throw e ;
				} catch (Throwable e) {
					e.printStackTrace();
					throw new IOException(e) ;
				}
				// The output side is closed once the whole PNG has been written; the caller reads
				// it through the input side returned below.
				try(OutputStream out = pios.getOutputStream() ) {
					loader.save(out, SWT.IMAGE_PNG);
				}
				return pios.getInputStream() ;
			}
		};
	}
}
