package com.valterel.netutil;

import android.content.Context;
import android.util.JsonReader;

import com.valterel.model.Category;
import com.valterel.model.Channel;
import com.valterel.model.EpisodeStore;
import com.valterel.model.Global;
import com.valterel.model.QualityGroups;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Disk cache of the whole catalog (live/movie/serie trees + per-account
 * metadata) in one JSON file. A snapshot younger than {@link #MAX_AGE_MS}
 * is loaded back into the {@link Global} lists.
 *
 * <h3>Atomicity of {@link #save}</h3>
 *
 * Writes go out to {@code catalog.json.tmp}; after {@code fsync()} and closing
 * the writer the file is renamed to the canonical path. The "complete" flag
 * inside the payload marks snapshots that may be loaded.
 *
 * <h3>How {@link #load} restores state</h3>
 *
 * The file is parsed into local containers first; {@link Global} is touched only
 * after version, account, mode, completeness and age checks pass. Series nodes
 * get their episodes reattached via {@link EpisodeStore#open(File)}.
 * Any I/O or parse error returns {@code false}.
 */
public class CatalogCache {
	private static final String FILE = "catalog.json";
	/**
	 * load returns false for any other "v", so a bump discards every existing snapshot instead of
	 * migrating it.
	 */
	private static final int    VERSION = 3;                //bump on any payload shape change
	/**
	 * 604,800,000 ms.
	 */
	private static final long   MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000; //one week

	private static File file(Context context) {
		return new File(context.getFilesDir(), FILE);
	}

	//account scope: the cache is valid only for the same account and login mode.
	private static String currentAccountKey() {
		// Plain concatenation, so a null username or code gives "u:null" or "c:null".
		return Global.isUserMode()
				? "u:" + Global.username
				: "c:" + Global.code;
	}

	//saves a snapshot not marked as complete.
	public static void save(Context context) {
		save(context, false);
	}

	public static void save(Context context, boolean complete) {
		save(context, complete, System.currentTimeMillis());
	}

	/**
	 * The tmp path is fixed, so saves are serialized to keep two writers off the same
	 * catalog.json.tmp.
	 */
	public static synchronized void save(Context context, boolean complete, long timestamp) {
		File tmp = new File(context.getFilesDir(), FILE + ".tmp");
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(tmp);
			BufferedWriter w = new BufferedWriter(
					new OutputStreamWriter(fos, "UTF-8"), 64 * 1024);
			w.write("{");
			w.write("\"v\":" + VERSION + ",");
			w.write("\"account\":" + JSONObject.quote(currentAccountKey()) + ",");
			w.write("\"mode\":" + Global.loginMode + ",");
			//snapshot time; load checks the age by this.
			w.write("\"time\":" + timestamp + ",");
			w.write("\"complete\":" + complete + ",");
			// A null hash is stored as "". Outside user mode, load rejects an empty hash.
			w.write("\"hash\":" + JSONObject.quote(Global.hash != null ? Global.hash : "") + ",");
			w.write("\"expire\":" + JSONObject.quote(Global.expire != null ? Global.expire : "") + ",");
			//episodes live in a separate file; `epf` names the episode file
			//currently linked to series nodes.
			EpisodeStore.Ref linkedEpisodeFile = EpisodeStore.current();
			// Never written in user mode, so a user-mode load always takes the clear() branch
			// below.
			if (linkedEpisodeFile != null && !Global.isUserMode())
				w.write("\"epf\":" + JSONObject.quote(linkedEpisodeFile.file.getName()) + ",");
			w.write("\"live\":");   writeCats(w, Global.liveList);  w.write(",");
			w.write("\"movie\":");  writeCats(w, Global.movieList); w.write(",");
			w.write("\"serie\":");  writeCats(w, Global.serieList);
			w.write("}");
			w.flush();
			//fsync fd before close so the data is on disk before the rename.
			fos.getFD().sync();
			w.close();
		} catch (Throwable e) {
			// The stream is closed too, so a failed save leaks no file descriptor.
			try { if (fos != null) fos.close(); } catch (Exception ex) {}
			try { tmp.delete(); } catch (Exception ex) {}
			return;
		}
		File target = file(context);
		// From here until the rename succeeds there is no catalog.json. If the rename fails, tmp
		// is deleted as well and the next load returns false.
		if (target.exists()) target.delete();
		//tmp is in the same directory as the target.
		if (!tmp.renameTo(target)) {
			tmp.delete();
			return;
		}
		//set lastModified to the snapshot time so ageMs reports it.
		try { target.setLastModified(timestamp); } catch (Exception ignored) {}
	}

	/**
	 * A null list is written as [] and null entries are skipped. Null or empty strings are omitted
	 * rather than written as "".
	 */
	private static void writeCats(Writer w, List<Category> cats) throws Exception {
		w.write("[");
		boolean first = true;
		if (cats != null) {
			for (Category c : cats) {
				if (c == null) continue;
				if (!first) w.write(",");
				first = false;
				w.write("{");
				w.write("\"i\":" + c.id + ",");
				w.write("\"t\":" + c.type + ",");
				w.write("\"n\":" + JSONObject.quote(c.title != null ? c.title : ""));
				if (c.year != null && !c.year.isEmpty())
					w.write(",\"y\":" + JSONObject.quote(c.year));
				if (c.genre != null && !c.genre.isEmpty())
					w.write(",\"g\":" + JSONObject.quote(c.genre));
				if (c.iconUrl != null && !c.iconUrl.isEmpty())
					w.write(",\"ic\":" + JSONObject.quote(c.iconUrl));
				//merged sources: "mf":{"<id>":"<title>",...}; null titles are written as "".
				if (c.mergedFrom != null && !c.mergedFrom.isEmpty()) {
					w.write(",\"mf\":{");
					boolean fm = true;
					for (Map.Entry<Integer, String> me : c.mergedFrom.entrySet()) {
						if (!fm) w.write(",");
						fm = false;
						w.write(JSONObject.quote(String.valueOf(me.getKey())) + ":"
								+ JSONObject.quote(me.getValue() != null ? me.getValue() : ""));
					}
					w.write("}");
				}
				//lazy series category: only the coordinates in the episode file
				//and the counts are written, not the episodes themselves.
				if (c.epRef != null && c.epCount > 0) {
					w.write(",\"eo\":" + c.epOffset + ",\"el\":" + c.epLen
							+ ",\"ec\":" + c.epCount + ",\"ep\":" + c.epPoster);
				}
				//subtree; not written for lazy series categories.
				if (!c.pCategories.isEmpty() && c.epRef == null) {
					w.write(",\"pc\":");
					writeCats(w, c.pCategories);
				}
				if (!c.pChannels.isEmpty() && c.epRef == null) {
					w.write(",\"ch\":");
					writeChns(w, c.pChannels);
				}
				w.write("}");
			}
		}
		w.write("]");
	}

	private static void writeChns(Writer w, List<Channel> chns) throws Exception {
		//flatten variants: a channel with variants is written as its variants,
		//each as a separate record. Without variants the list is written as is.
		boolean hasVariants = false;
		if (chns != null) {
			for (Channel ch : chns) {
				if (ch != null && ch.variants != null) {
					hasVariants = true;
					break;
				}
			}
		}
		// Only one level is flattened: a variant that has its own variants is written as itself.
		// Without any variants the caller's list is written with no copy.
		if (hasVariants) {
			List<Channel> flat = new ArrayList<Channel>();
			// chns is non-null here, since hasVariants can only be true after iterating it.
			for (Channel ch : chns) {
				if (ch == null) continue;
				if (ch.variants != null) flat.addAll(ch.variants);
				else flat.add(ch);
			}
			chns = flat;
		}
		w.write("[");
		boolean first = true;
		if (chns != null) for (Channel ch : chns) {
			if (ch == null) continue;
			if (!first) w.write(",");
			first = false;
			w.write("{");
			w.write("\"i\":" + ch.id + ",");
			w.write("\"t\":" + ch.type + ",");
			w.write("\"n\":" + JSONObject.quote(ch.title != null ? ch.title : ""));
			if (ch.year != null && !ch.year.isEmpty())
				w.write(",\"y\":" + JSONObject.quote(ch.year));
			if (ch.genre != null && !ch.genre.isEmpty())
				w.write(",\"g\":" + JSONObject.quote(ch.genre));
			if (ch.containerExt != null && !ch.containerExt.isEmpty())
				w.write(",\"e\":" + JSONObject.quote(ch.containerExt));
			if (ch.streamUrl != null && !ch.streamUrl.isEmpty())
				w.write(",\"su\":" + JSONObject.quote(ch.streamUrl));
			if (ch.iconUrl != null && !ch.iconUrl.isEmpty())
				w.write(",\"ic\":" + JSONObject.quote(ch.iconUrl));
			if (ch.posterId > 0)
				w.write(",\"p\":" + ch.posterId);
			//"q" is written only if set.
			if (ch.quality != null && !ch.quality.isEmpty())
				w.write(",\"q\":" + JSONObject.quote(ch.quality));
			w.write("}");
		}
		w.write("]");
	}

	//restores Global.liveList/movieList/serieList from the cache; returns false
	//if the cache is missing, unreadable, stale or belongs to another account.
	public static boolean load(Context context) {
		File f = file(context);
		if (!f.exists() || f.length() == 0) return false;

		//collect everything into local containers first; Global is touched
		//only after the whole file has been read and checked.
		int                  verVal       = 0;
		// Defaults are chosen to fail the checks below when a key is absent. A missing "v" stays
		// 0, a missing "time" gives an age of about now, far beyond MAX_AGE_MS, and a missing
		// "complete" stays false.
		int                  modeBuild    = -1;
		long                 timeBuild    = 0L;
		boolean              completeBuild = false;
		String               accountBuild = "";
		String               hashBuild    = "";
		String               expireBuild  = "";
		String               episodeFileBuild = "";
		final List<Category> liveBuild    = new ArrayList<Category>();
		final List<Category> movieBuild   = new ArrayList<Category>();
		final List<Category> serieBuild   = new ArrayList<Category>();

		// Unknown keys are skipped, so extra top-level fields do not break parsing.
		try (JsonReader r = new JsonReader(new InputStreamReader(
				new FileInputStream(f), "UTF-8"))) {
			r.beginObject();
			while (r.hasNext()) {
				switch (r.nextName()) {
					case "v":        verVal       = r.nextInt();    break;
					case "account":  accountBuild = r.nextString(); break;
					case "mode":     modeBuild    = r.nextInt();    break;
					case "time":     timeBuild    = r.nextLong();   break;
					case "complete": completeBuild = r.nextBoolean(); break;
					case "hash":     hashBuild    = r.nextString(); break;
					case "expire":   expireBuild  = r.nextString(); break;
					case "epf":      episodeFileBuild = r.nextString(); break;
					case "live":     readCats(r, liveBuild);           break;
					case "movie":    readCats(r, movieBuild);          break;
					case "serie":    readCats(r, serieBuild);          break;
					default:         r.skipValue();                    break;
				}
			}
			r.endObject();
		} catch (Throwable e) {
			return false;
		}
		//version mismatch -> not usable.
		if (verVal != VERSION) return false;
		//the cache does not belong to the current account/mode -> treat as if not there.
		if (!currentAccountKey().equals(accountBuild)) return false;
		if (modeBuild != Global.loginMode) return false;
		//an incomplete snapshot is not loaded.
		if (!completeBuild) return false;
		//freshness guard: no older than MAX_AGE_MS, and not from the future.
		long age = System.currentTimeMillis() - timeBuild;
		if (age < 0 || age > MAX_AGE_MS) return false;
		//empty tree of any type -> distrust the cache.
		if (liveBuild.isEmpty() || movieBuild.isEmpty() || serieBuild.isEmpty()) return false;
		//outside user mode a hash is required.
		if (!Global.isUserMode() && hashBuild.isEmpty()) return false;
		//episode file: if referenced but cannot be opened, the cache is rejected.
		if (!episodeFileBuild.isEmpty()) {
			// Only the file name is stored, so it is resolved against getFilesDir().
			EpisodeStore.Ref linkedEpisodeFile = EpisodeStore.open(new File(context.getFilesDir(), episodeFileBuild));
			if (linkedEpisodeFile == null) return false;
			// Only the serie tree gets the reference; live and movie are never scanned.
			attachEpisodes(serieBuild, linkedEpisodeFile);
		} else {
			//the cache references no episode file - drop any current one.
			EpisodeStore.clear();
		}

		//success - now update Global, session fields first.
		Global.hash = hashBuild;
		if (!expireBuild.isEmpty()) Global.expire = expireBuild;
		// Runs on the local tree before it is published to Global.liveList.
		QualityGroups.apply(liveBuild);
		// clear() plus addAll() keeps the same list instances, so code holding these list
		// references sees the new contents.
		Global.liveList.clear();  Global.liveList.addAll(liveBuild);
		Global.movieList.clear(); Global.movieList.addAll(movieBuild);
		Global.serieList.clear(); Global.serieList.addAll(serieBuild);
		return true;
	}

	//parses an array of categories (with nested "pc"/"ch" subtrees) into out;
	//entries without a positive id are dropped.
	private static void readCats(JsonReader r, List<Category> out) throws Exception {
		r.beginArray();
		while (r.hasNext()) {
			Category c = new Category();
			r.beginObject();
			while (r.hasNext()) {
				switch (r.nextName()) {
					case "i":  c.id      = r.nextInt();    break;
					case "t":  c.type    = r.nextInt();    break;
					case "n":  c.title   = r.nextString(); break;
					case "y":  c.year    = r.nextString(); break;
					case "g":  c.genre   = r.nextString(); break;
					case "ic": c.iconUrl = r.nextString(); break;
					//merged sources: "mf" -> Category.mergedFrom, empty title -> null.
					case "mf":
						c.mergedFrom = new LinkedHashMap<Integer, String>();
						r.beginObject();
						while (r.hasNext()) {
							String k = r.nextName();
							String v = r.nextString();
							try {
								// The value is read before the key is parsed, so a non-numeric key
								// still consumes its value and the reader stays on the next name.
								// A repeated key overwrites the earlier one, and "" comes back as
								// null, the inverse of the writer.
								c.mergedFrom.put(Integer.parseInt(k), v.isEmpty() ? null : v);
							} catch (NumberFormatException ignore) {
								//non-numeric key - skipped.
							}
						}
						r.endObject();
						break;
					//lazy series category: episode file coordinates + counts.
					case "eo": c.epOffset = r.nextLong(); break;
					case "el": c.epLen    = r.nextInt();  break;
					case "ec": c.epCount  = r.nextInt();  break;
					case "ep": c.epPoster = r.nextInt();  break;
					case "pc": readCats(r, c.pCategories); break;
					case "ch": readChns(r, c.pChannels);   break;
					default:   r.skipValue();              break;
				}
			}
			r.endObject();
			// Checked after endObject, so an entry with a bad id is still fully consumed together
			// with its children.
			if (c.id > 0) out.add(c);
		}
		r.endArray();
	}

	//attaches the episode file reference to every category with episodes, recursively.
	private static void attachEpisodes(List<Category> cats, EpisodeStore.Ref linkedEpisodeFile) {
		for (Category c : cats) {
			if (c.epCount > 0)
				c.epRef = linkedEpisodeFile;
			if (!c.pCategories.isEmpty())
				attachEpisodes(c.pCategories, linkedEpisodeFile);
		}
	}

	private static void readChns(JsonReader r, List<Channel> out) throws Exception {
		r.beginArray();
		while (r.hasNext()) {
			Channel ch = new Channel();
			r.beginObject();
			while (r.hasNext()) {
				switch (r.nextName()) {
					case "i":  ch.id           = r.nextInt();    break;
					case "t":  ch.type         = r.nextInt();    break;
					case "n":  ch.title        = r.nextString(); break;
					case "y":  ch.year         = r.nextString(); break;
					case "g":  ch.genre        = r.nextString(); break;
					case "e":  ch.containerExt = r.nextString(); break;
					case "su": ch.streamUrl    = r.nextString(); break;
					case "ic": ch.iconUrl      = r.nextString(); break;
					case "p":  ch.posterId     = r.nextInt();    break;
					case "q":  ch.quality      = r.nextString(); break;
					default:   r.skipValue();                    break;
				}
			}
			r.endObject();
			if (ch.id > 0) out.add(ch);
		}
		r.endArray();
	}

	//age of the cache file in ms; Long.MAX_VALUE if missing, empty or without a timestamp.
	public static long ageMs(Context context) {
		try {
			File f = file(context);
			if (!f.exists() || f.length() == 0) return Long.MAX_VALUE;
			long mod = f.lastModified();
			//no usable timestamp -> treat as expired.
			if (mod <= 0) return Long.MAX_VALUE;
			long age = System.currentTimeMillis() - mod;
			//clamp a timestamp slightly in the future to age 0.
			return Math.max(0L, age);
		} catch (Exception e) { return Long.MAX_VALUE; }
	}

	/**
	 * Only catalog.json is removed; a leftover .tmp or episode file stays.
	 */
	public static void clear(Context context) {
		try { file(context).delete(); } catch (Exception ignore) {}
	}
}
