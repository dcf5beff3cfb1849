/*
 * Stores and reads the app's downloaded content as files in its private files directory, and
 * reports loads through DataListener or OnImageLoadedListener callbacks. Text content lives in
 * '.dat' files at paths like type/id or type/id/entry, and images and maps live in '.png' files
 * under image/ and map/. The load and save methods pass their relative paths through
 * resolveInFilesDir, which refuses any path that lands outside that directory. The save and read
 * methods are synchronized on the instance, so reads and writes on one provider run one at a time.
 * removeUnusedData deletes files not named in a used-data array, and resetData wipes the whole
 * directory and the stored API key.
 */
package de.evlalia.ostarena;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.priratra.json.JSArray;
import de.priratra.json.JSObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class LocalDataProvider implements DataProvider {

    /**
     * Application context, used only to find the files directory.
     */
    private Context mContext;
    /**
     * The activity supplies the current open request for saveImage and the shared preferences
     * cleared in resetData.
     */
    private MainActivity activity;

    public LocalDataProvider( MainActivity activity ) {
        this.mContext = activity.getApplicationContext();
        this.activity = activity;
    }

    /**
     * Deletes a module's '.dat' file at type/contentID, or at type/contentID/entryID when an entry
     * ID is set. A path that resolves outside the files directory makes resolveInFilesDir throw;
     * the exception is swallowed and nothing is deleted.
     */
    public void removeModule( OpenRequest request )
    {
        String filename = request.getModuleType()+"/"+request.getContentID();
        if( request.getEntryID() != null ) {
            filename = filename + "/" + request.getEntryID();
        }
        try {
            this.resolveInFilesDir( filename + ".dat" ).delete();
        } catch (FileNotFoundException e) {
        }
    }

    /**
     * Reads manifest.dat and hands its text to the listener under the key "manifest". Any read
     * failure, including a missing file, goes to onException instead.
     */
    @Override
    public void loadManifest(DataListener listener) {
        try {
            String data = this.readFile( "manifest" );
            listener.onDataLoaded( "manifest", data );
        } catch (IOException e) {
            listener.onException( "manifest", e );
        }
    }

    @Override
    public void loadTheme( String theme, DataListener listener ) {
        try {
            String data = this.readFile( "theme" );
            listener.onDataLoaded( "theme", data );
        } catch (IOException e) {
            listener.onException( "theme", e );
        }
    }

    /**
     * Layouts are read from layout/<id>.dat and reported under the bare id, not the path.
     */
    @Override
    public void loadLayout( String id, DataListener listener ) {
        try {
            String data = this.readFile( "layout/"+id );
            listener.onDataLoaded( id, data );
        }
        catch( IOException e ) {
            listener.onException( id, e );
        }
    }

    /**
     * The path matches saveModule: type/id with no entry, type/id/entry otherwise. The result is
     * keyed by id alone, so different entries of one module report the same key.
     */
    @Override
    public void loadModule(ContentRequest cr, DataListener listener) {
        try {
            String data;
            if(cr.getEntry()!=null) {
                data = this.readFile(cr.getModuleType() + "/" + cr.getId() + "/" + cr.getEntry());
            } else {
                data = this.readFile( cr.getModuleType()+"/"+cr.getId() );
            }
            listener.onDataLoaded( cr.getId(), data );
        } catch (IOException e) {
            listener.onException( cr.getId(), e );
        }
    }

    /**
     * Decodes image/<id>.png into a Bitmap. BitmapFactory.decodeStream returns null rather than
     * throwing when the bytes can't be decoded, so the listener may receive null.
     */
    @Override
    public void loadImage(String id, OnImageLoadedListener listener) {
        activity.getCurrentOpenRequest();
        Bitmap img;

        try {
            FileInputStream fis = new FileInputStream( this.resolveInFilesDir(
                    "image/"+id+".png"
            ));
            img = BitmapFactory.decodeStream( fis );
            fis.close();
            listener.onImageLoaded( img );
        } catch (IOException e) {
            listener.onException( e );
        }
    }

    /**
     * Same decoding as loadImage, but from map/<id>.png.
     */
    @Override
    public void loadMap(String id, OnImageLoadedListener listener) {
        Bitmap img;

        try {
            FileInputStream fis = new FileInputStream( this.resolveInFilesDir(
                    "map/"+id+".png"
            ));
            img = BitmapFactory.decodeStream( fis );
            fis.close();
            listener.onImageLoaded( img );
        } catch (FileNotFoundException e) {
            listener.onException(e);
        }catch( Exception e ) {
        }

    }

    /**
     * Walks the tree depth-first and returns the absolute paths of files only. Directories are
     * never listed, so removeUnusedData leaves empty directories in place.
     */
    private List<String> parseFileTree( String rootPath )
    {
        File[] files = new File( rootPath ).listFiles();
        List<String> ret = new ArrayList<String>();
        for( int i=0; i<files.length; i++ )
        {
            if( files[i].isDirectory() )
            {
                List<String> childs = this.parseFileTree(files[i].getAbsolutePath());
                ret.addAll( childs );
            }
            else
            {
                ret.add( files[i].getAbsolutePath() );
            }
        }
        return ret;
    }

    /**
     * Builds the absolute path each used item should have, then deletes every file on disk whose
     * path is not in that list and returns the deleted paths. Matching is exact string equality,
     * which works because both lists start from getFilesDirWithSeperator. Example: {module_type
     * "image", content "42"} keeps <filesDir>/image/42.png, while {module_type "news", content
     * "7", entry "3"} keeps <filesDir>/news/7/3.dat.
     */
    @Override
    public List<String> removeUnusedData(JSArray usedData) {
        List<String> deleted_files = new ArrayList<String>();
        List<String> files_on_device = this.parseFileTree( this.getFilesDirWithSeperator() );
        List<String> files_used = new ArrayList<String>();
        int i;
        for( i=0; i<usedData.size(); i++ )
        {
            JSObject item = (JSObject)usedData.get( i );
            String path = item.get( "module_type" )+"/";
            path = path + item.get( "content" );
            if( item.get( "entry" ) != null ) {
                path += "/" + item.get( "entry" );
            }
            String ending = ".dat";
            if( item.get( "module_type" ).equals( "image" ) )
            {
                ending =".png";
            }
            if( item.get( "module_type" ).equals( "map" ) )
            {
                ending =".png";
            }
            String fullpath = this.getFilesDirWithSeperator()+path+ending;
            files_used.add( fullpath );
        }
        // These three top-level files are always kept. A top-level file not added here, such as
        // ads.dat, is deleted, because used items only produce type/content paths.
        files_used.add( this.getFilesDirWithSeperator() + "version.dat" );
        files_used.add( this.getFilesDirWithSeperator() + "updates.dat" );
        files_used.add( this.getFilesDirWithSeperator() + "manifest.dat" );
        for( i=0; i<files_on_device.size(); i++ )
        {
            if( !files_used.contains( files_on_device.get( i ) ) )
            {
                deleted_files.add( files_on_device.get( i ) );
                new File( files_on_device.get( i ) ).delete();
            }
        }
        return deleted_files;
    }

    public synchronized void saveManifest( String manifest ) throws IOException {
        this.saveFile( "manifest", manifest );
    }

    /**
     * Writes to type/id.dat or type/id/entry.dat, the same layout that loadModule reads and
     * removeModule deletes.
     */
    public synchronized void saveModule( String modules_type, String content_id, String entry, String module ) throws IOException {
        if(entry!=null) {
            this.saveFile(modules_type + "/" + content_id + "/" + entry, module);
        } else {
        this.saveFile( modules_type+"/"+content_id, module );
        }
    }

    /**
     * Appends '.dat' itself, so callers pass the path without an extension. Each readLine result
     * is appended without its line break, so a multi-line file comes back as a single line.
     */
    public synchronized String readFile(String path) throws IOException{
        FileInputStream fis = new FileInputStream(this.resolveInFilesDir(path+".dat"));
        BufferedReader br = new BufferedReader( new InputStreamReader(fis), 8192);
        String data="";
        while( br.ready() )
            data += br.readLine();
        fis.close();
        return data;
    }

    public synchronized void saveMap(String filename, Bitmap image)
            throws IOException {
        // Parent directories are created first, so the first map saved does not fail on a missing
        // map/ folder.
        File f = this.resolveInFilesDir("map/" + filename + ".png");
        f.getParentFile().mkdirs();
        FileOutputStream fos = new FileOutputStream(f);
        image.compress(Bitmap.CompressFormat.PNG, 100, fos);
        fos.close();
    }

    public String loadAds() throws IOException {
        return this.readFile("ads" );
    }

    /**
     * Unlike the other save methods, this one swallows write errors, so callers get no exception.
     */
    public synchronized void saveAds( String data )
    {
        try {
            this.saveFile( "ads", data );
        } catch (IOException e) {
        }
    }

    /**
     * Images are written only when the current open request does not require being online. With no
     * current request, the image is saved.
     */
    public synchronized void saveImage(String filename, Bitmap image)
            throws IOException {
        OpenRequest request = activity.getCurrentOpenRequest();
        boolean isOnlineRequired = false;
        if(request != null )
        {
            isOnlineRequired = request.isOnlineRequired();
        }
        if(!isOnlineRequired) {
            File f = this.resolveInFilesDir("image/" + filename + ".png");
            f.getParentFile().mkdirs();
            FileOutputStream fos = new FileOutputStream(f);
            image.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        }
    }

    /**
     * Overwrites any existing file. getBytes encodes with the platform default charset, and
     * readFile's InputStreamReader decodes with the same default, so the two agree on one device.
     */
    public synchronized void saveFile(String filename, String content)
            throws IOException {
        File f = this.resolveInFilesDir(filename + ".dat");
        f.getParentFile().mkdirs();
        FileOutputStream fos = new FileOutputStream(f);
        fos.write(content.getBytes());
        fos.close();
    }

    /**
     * Same write as saveFile, but to a '.ttf' file. The font content arrives as a String and is
     * encoded with the default charset.
     */
    public synchronized void saveFont(String filename, String content)
            throws IOException {
        File f = this.resolveInFilesDir(filename + ".ttf");
        f.getParentFile().mkdirs();

        FileOutputStream fos = new FileOutputStream(f);
        fos.write(content.getBytes());
        fos.close();
    }

    public void savePassword(String password_id, String password) throws IOException {
        this.saveFile(this.getFilesDirWithSeperator() + password_id + ".pwd", password );
    }

    public String readPassword( String password_id ) throws IOException {
        return this.readFile( this.getFilesDirWithSeperator() + password_id + ".pwd" );
    }

    /**
     * Deletes the files directory and everything in it. It then clears the API key in memory and
     * in the PREF_PREVIEW preferences, so the following readAPIKeyFromManifestIfNotSet call runs
     * with no key set.
     */
    public synchronized void resetData() {
        this.deleteRecursive(new File(this.getFilesDirWithSeperator()));
        SharedPreferences prefs =
                this.activity.getSharedPreferences(
                        "PREF_PREVIEW", Context.MODE_MULTI_PROCESS);
        MainActivity.API_KEY = null;
        // commit writes the removal before returning, so the preference is already gone when the
        // key is read again.
        prefs.edit().remove("api_key").commit();
        this.activity.readAPIKeyFromManifestIfNotSet();
    }

    /**
     * Children are deleted before their directory because File.delete only removes empty
     * directories.
     */
    private void deleteRecursive(File fileOrDir) {
        if (fileOrDir.isDirectory()) {
            for (File f : fileOrDir.listFiles()) {
                deleteRecursive(f);
            }
        }
        fileOrDir.delete();
    }

    /**
     * Both paths are canonicalized, which resolves '..' and symbolic links. The result must start
     * with the base plus a separator, so it lies strictly inside the files directory. Example:
     * "image/../../x" resolves above the base and throws FileNotFoundException. An IOException
     * during canonicalization ends in the same exception.
     */
    private File resolveInFilesDir(String relativePath) throws FileNotFoundException {
        try {
            File base = new File(this.getFilesDirWithSeperator()).getCanonicalFile();
            File f = new File(base, relativePath).getCanonicalFile();
            if (f.getPath().startsWith(base.getPath() + File.separator)) {
                return f;
            }
        } catch (IOException e) {
        }
        throw new FileNotFoundException(relativePath);
    }

    /**
     * Ensures the path ends in one slash so names can be appended directly. The exact path strings
     * compared in removeUnusedData depend on this form.
     */
    public String getFilesDirWithSeperator() {
        String path = mContext.getFilesDir().getAbsolutePath();
        if (!path.endsWith("/")) {
            path = path + "/";
        }
        return path;
    }
}
