// Stand-in for the image server that the app calls (www.imagehost.example), which can't be had
// here. It answers requests sent to it as an http proxy:
//   .../virtualimage.php?action=hsgetgmages&s=<page>&t=<page size>&id=<id> lists page s of the
//   picture files in <folder>/<id>/, sorted by name; .../images/<id>/<file> serves a picture and
//   .../thumbs/<id>/<file> a copy scaled to half its size.
// Run: java stubs/imagehost/ImageHost.java <port> <folder>
package imagehost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

public class ImageHost
{
	static final String BASE = "/mobile/appvirtualimage/";

	public static HttpServer start(int port, File folder) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(BASE, ex -> answer(ex, folder));
		server.start();
		return server;
	}

	static void answer(HttpExchange ex, File folder) throws IOException
	{
		String base = "http://" + ex.getRequestHeaders().getFirst("Host") + BASE;
		String[] path = ex.getRequestURI().getPath().substring(BASE.length()).split("/");
		Map<String, String> q = new HashMap<>();
		String query = ex.getRequestURI().getQuery();
		for (String pair : (query == null ? "" : query).split("&"))
		{
			String[] kv = pair.split("=", 2);
			q.put(kv[0], kv.length > 1 ? kv[1] : "");
		}
		if (path.length == 1 && path[0].equals("virtualimage.php") && "hsgetgmages".equals(q.get("action")))
		{
			String id = q.get("id");
			File[] files = new File(folder, id).listFiles(File::isFile);
			if (files == null)
			{
				send(ex, 404, "text/plain", "unknown id".getBytes());
				return;
			}
			Arrays.sort(files);
			int s = Integer.parseInt(q.get("s")), t = Integer.parseInt(q.get("t"));
			StringBuilder items = new StringBuilder();
			for (int i = s * t; i < Math.min(files.length, (s + 1) * t); i++)
			{
				String name = files[i].getName();
				items.append(items.length() == 0 ? "" : ",").append(String.format(
					"{\"id\":%d,\"linkimage\":\"%s\",\"linkthumbnail\":\"%2$s\",\"description\":\"%s\"}",
					i + 1, name, name.replaceFirst("\\.[^.]*$", "")));
			}
			send(ex, 200, "application/json", String.format(
				"{\"total\":\"%d\",\"link\":\"%simages/%s\",\"thumbnail\":\"%sthumbs/%s\",\"images\":[%s]}",
				files.length, base, id, base, id, items).getBytes());
			return;
		}
		File file = path.length == 3 ? new File(new File(folder, path[1]), path[2]) : null;
		if (file == null || !file.isFile() || !(path[0].equals("images") || path[0].equals("thumbs")))
		{
			send(ex, 404, "text/plain", "not found".getBytes());
			return;
		}
		byte[] bytes;
		if (path[0].equals("images"))
			bytes = Files.readAllBytes(file.toPath());
		else
		{
			BufferedImage full = ImageIO.read(file);
			int w = Math.max(1, full.getWidth() / 2), h = Math.max(1, full.getHeight() / 2);
			BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			thumb.getGraphics().drawImage(full.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(thumb, "png", out);
			bytes = out.toByteArray();
		}
		send(ex, 200, "image/png", bytes);
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	public static void main(String[] args) throws IOException
	{
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Image host on 127.0.0.1:" + args[0] + ", pictures in " + args[1]);
	}
}
