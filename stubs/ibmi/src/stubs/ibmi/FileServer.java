// Stand-in for an IBM i host (for the project's tests and local runs): the file server (as-file) over a
// folder of this machine (IBM i path /a/b is root/a/b), datastream level 16, names in CCSID 1200, file data
// as bytes with CCSID 819. Access follows the owner permission bits. Also defines the CL command RMVDIR.
package stubs.ibmi;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.nio.file.attribute.PosixFilePermission;
import java.util.*;
import java.util.stream.Stream;

final class FileServer extends HostServer {
	private final Path root;

	FileServer(HostSystem sys, Path root) {
		super(sys, 0xE002);
		this.root = root;
		Commands.define("RMVDIR", "DIR RMVLNK CTLDIRID SUBTREE", this::rmvdir);
	}

	private Path path(String ibmiPath) {
		return Paths.get(root.toString(), ibmiPath);
	}

	/** The path of the name item (CP 0x0002) that follows the template. */
	private Path path(byte[] d) {
		return path(name(d));
	}

	private static String name(byte[] d) {
		return new String(item(d, 20 + u16(d, 16), 2), StandardCharsets.UTF_16BE);
	}

	private static boolean may(Path p, PosixFilePermission perm) throws IOException {
		return Files.getPosixFilePermissions(p).contains(perm);
	}

	@Override
	void session(DataInputStream in, OutputStream out) throws IOException {
		String user = startServer(in, out, u -> "100000/QUSER/QPWFSERVSO");
		if (user == null) {
			return;
		}
		Map<Integer, Path> handles = new HashMap<>();
		int next = 1;
		byte[] d;
		while ((d = read(in)) != null) {
			int c = corr(d), rc = 0;
			Path p = null;
			switch (u16(d, 18)) {
			case 0x0016: // exchange attributes: DSL 16, CCSID list [1200]
				new Out(serverId, c, 0x8009).i16(0).i16(16).i16(0).i32(-1).i32(8).i16(0x000A).i16(1200).send(out);
				continue;
			case 0x0002: // open: access 1 read, 2 write
				p = path(d);
				int access = u16(d, 30);
				rc = !Files.exists(p) ? 2 : access == 1 && !may(p, PosixFilePermission.OWNER_READ)
						|| access == 2 && !may(p, PosixFilePermission.OWNER_WRITE) ? 13 : 0;
				if (rc == 0) {
					handles.put(next, p);
					new Out(serverId, c, 0x8002).i16(0).i32(next++).raw(new byte[71]).send(out);
					continue;
				}
				break;
			case 0x0003: // read: handle 22, length 34, 8-byte offset 50; EOF is rc 22
				byte[] all = Files.readAllBytes(handles.get(s32(d, 22)));
				int off = Math.min(all.length, s32(d, 54));
				if (off == all.length) {
					rc = 22;
					break;
				}
				byte[] data = Arrays.copyOfRange(all, off, off + Math.min(s32(d, 34), all.length - off));
				new Out(serverId, c, 0x8003).i16(0).i16(819).item(0x0001, data).send(out);
				continue;
			case 0x0009: // close
				handles.remove(s32(d, 22));
				new Out(serverId, c, 0x8004).i16(0).i16(0).send(out);
				continue;
			case 0x000A: // list attributes of an open handle or of a name; wildcards (the symlink probe) list nothing
				p = s32(d, 22) != 0 ? handles.get(s32(d, 22)) : name(d).contains("*") ? null : path(d);
				rc = p == null ? 18 : !Files.exists(p) ? Files.exists(p.getParent()) ? 2 : 3 : 0;
				if (rc == 0) {
					attributes(c, p, user, out);
					continue;
				}
				break;
			case 0x000C: // delete file
				p = path(d);
				rc = !Files.exists(p) ? 2 : !may(p, PosixFilePermission.OWNER_WRITE) ? 13 : 0;
				if (rc == 0) {
					Files.delete(p);
				}
				break;
			default:
				return;
			}
			new Out(serverId, c, 0x8001).i16(0).i16(rc).send(out);
		}
	}

	/** One 0x8005 record (template 72): dates, size, type, then the base name, OA1 (owner) and OA2 (CCSID 819). */
	private void attributes(int c, Path p, String user, OutputStream out) throws IOException {
		boolean dir = Files.isDirectory(p);
		long t = Files.getLastModifiedTime(p).toMillis() / 1000, size = dir ? 0 : Files.size(p);
		Out o = new Out(serverId, c, 0x8005).i16(0);
		for (int i = 0; i < 3; i++) {
			o.i32((int) t).i32(0);
		}
		byte[] oa1 = new byte[234], oa2 = new byte[136];
		System.arraycopy(ebcdic(user, 10), 0, oa1, 224, 10);
		oa2[134] = 819 >> 8;
		oa2[135] = (byte) 819;
		o.i32((int) size).i32(dir ? 0x10 : 0).i16(dir ? 2 : 1).raw(new byte[25]).i32((int) (size >> 32)).i32((int) size).i16(0).raw(new byte[1])
				.item(0x0002, p.getFileName().toString().getBytes(StandardCharsets.UTF_16BE)).item(0x0010, oa1).item(0x000F, oa2);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		o.send(b);
		byte[] r = b.toByteArray();
		r[17] = 72;
		out.write(r);
		out.flush();
	}

	/** RMVDIR DIR('path') SUBTREE(*ALL): removes the directory and everything below it. */
	private Msg rmvdir(Commands.Cmd c) throws Msg.Fail {
		String dir = c.req("DIR");
		Path p = path(dir);
		if (!Files.isDirectory(p)) {
			throw Msg.fail("CPFA0A9", "Object not found.  Object is " + dir + ".");
		}
		try (Stream<Path> s = Files.walk(p)) {
			for (Path f : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) {
				Files.delete(f);
			}
		} catch (IOException e) {
			throw Msg.fail("CPFA0AB", "Object " + dir + " not removed. " + e);
		}
		return null;
	}
}
