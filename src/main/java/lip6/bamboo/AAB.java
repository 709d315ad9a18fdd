/*
 * Benchmarks a Pastis file system built on the local node's PAST application by mirroring a local
 * source tree under the root and timing five phases: creating directories, copying files, reading
 * sizes, reading contents and a simulated compile. Each phase is a Callback that walks the tree
 * one step per callback. Nested directories get a nested instance that reports back to its parent,
 * and the root instance passes control to the next phase when done. Entry builds the chain from
 * the last phase to the first after fs.initialize succeeds. All stages share fs, bstore, the
 * counters and the chrono, whose slot 0 times the whole run and slot 1 each phase.
 */
package lip6.bamboo;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import lip6.pastis.Callback;
import lip6.pastis.Handle;
import lip6.pastis.Name;
import lip6.pastis.PastisImpl;
import lip6.pastis.SetAttributes;
import lip6.pastis.block.DataBlock;
import lip6.pastis.misc.Trace;
import lip6.pastis.past.BlockStorePast;
import lip6.pastis.result.CreateRes;
import lip6.pastis.result.LookupRes;
import lip6.pastis.result.MkdirRes;
import lip6.pastis.result.ReadRes;
import lip6.pastis.result.ReaddirRes;
import lip6.pastis.sec.Authinfo;
import lip6.pastis.sec.PermInfo;
import lip6.pastis.sec.SecMan;
import lip6.pastis.test.Chrono;
import lip6.util.pastry.LocalNode;

import rice.Continuation;
import rice.p2p.commonapi.Id;
import rice.p2p.past.Past;
import rice.p2p.past.PastImpl;

/**
 * Benchmark that copies a source tree into a PAST-based file system
 * and times the mkdir, copy, get size, read and compile phases.
 */
public class AAB implements Runnable {

    /**
     * Chunk size in bytes for every remote read and write and for each local file read; a
     * 10000-byte file moves in chunks of 4096, 4096 and 1808.
     */
    private static final int BUFSIZE  = 4096;
    /**
     * Serves both as the process exit status when setup fails and as the first argument to Trace.i
     * in printError.
     */
    private static final int UNSPECIFIED = -1;

    /**
     * Local tree that phases 1 and 2 mirror under the root; it must name a readable directory,
     * since File.listFiles returns null otherwise and CreateDirs and CopyFiles take the length of
     * that array.
     */
    private static String sourceDirectory = "/home/user/Pastis/tests/abdir_tiny";

    //note: this is the id of the node on which the client is 
    // running, which can of course be different from the nodes storing
    // the objects
    private Id lid;
    // PAST application of the local node
    private Past lnode;
    
    // file system engine variables
    private PastisImpl fs;
    /**
     * Used as both block-store arguments of fs; its statistics are reset once at the start, then
     * printed and accumulated with cumulStats after each phase.
     */
    private BlockStorePast bstore;
    
    // test statistics
    private int totalfiles;
    /**
     * Incremented in every CreateDirs constructor, so the source directory itself is included, as
     * the final report states.
     */
    private int totaldirs;
    /**
     * Counts bytes copied by CopyJob, the sum of the source directory's file sizes.
     */
    private int totalbytes;

    // timers
    private Chrono chrono;
    /**
     * Filled from timer slot 1 as each phase ends; slot 1 is restarted right after, so each string
     * covers a single phase.
     */
    private String createTime;
    private String copyTime;
    private String sizeTime;
    private String readTime;
    private String makeTime;

    /**
     * Set up the file system client on the given node.
     * @param pn -- wrapper of the node on which the client is running
     */
    public AAB(PastryNodeWrapper pn) {
        // get the pastry application and the id of the node on which it
        // is running
        this.lnode = (PastImpl) pn.getApplication("PAST");
        // Only used in the start message of the benchmark.
        this.lid = lnode.getLocalNodeHandle().getId();
        
        // Any setup failure ends the process, so the rest of the code can rely on fs and bstore
        // being set.
        try {
            SecMan secman = new SecMan();
            bstore = new BlockStorePast(lnode, secman);
            fs = new PastisImpl(bstore, bstore, secman, null);
        } catch (Exception exception) {
            printError(exception.toString());
            System.exit(UNSPECIFIED);
        }
        
        // Created here but not started; both timer slots are started in Entry only after the file
        // system is initialized.
        chrono = new Chrono();
    }  

    /**
     * Only starts the chain; the phases go on in callbacks, so the second message may print before
     * any phase has finished.
     */
    public void run() {
        System.err.println("RUN EXECUTING IN AAB");
        new Entry().receiveResult(null);
        System.err.println("RUN DONE IN AAB");
    }

    /**
     * Writes size zero-filled bytes to an open handle in BUFSIZE chunks, passing itself as the
     * write callback so each finished write triggers the next chunk; after the last one it commits
     * the handle and reports null to cont.
     */
    class WriteJob implements Callback {
        Handle handle;
        long size;
        Callback cont;
        int writecount;
        
        public WriteJob(Handle handle, long size, Callback cont) {
            this.handle = handle;
            this.size = size;
            this.cont = cont;
        }
        
        public void receiveResult(Object res) {
            // writecount is the offset of the next chunk; for size 10000 the calls write at
            // offsets 0, 4096 and 8192, and the fourth call sees towrite 0 and commits.
            int towrite = (int) size - writecount;

            if(towrite > 0) {
                // prepare the buffer before writing
                if(towrite > BUFSIZE)
                    towrite = BUFSIZE;

                // A new Java array is zero-filled, so only the length of the written data matters
                // here.
                byte[] b = new byte[towrite];

                int offset = writecount;
                writecount += b.length;
            
                fs.write(handle, 
                         new DataBlock(offset, b), 
                         0, 
                         new Authinfo(),
                         this);
            }
            else {
                // The commit result is dropped and cont gets null, which Compile's and SimulMake's
                // callers read as a signal to move to their next step.
                fs.commit(handle,
                          new Callback() {
                    public void receiveResult(Object o) {
                        cont.receiveResult(null);
                    }
                    public void receiveException(Exception e) {
                        cont.receiveException(e);
                    }
                });
            }
        }

        public void receiveException(Exception e) {
            cont.receiveException(e);
        }
    }

    /**
     * Simulates compiling one source file in directory dir: reads the source, then every name in
     * headers, then creates an object file beside it and writes as many bytes as the source holds.
     * The caller resumes when the object file is committed.
     */
    class Compile implements Callback {
        Handle dir;
        String source;
        Vector headers;
        Callback cont;
        String objname;
        int count;
        long size;

        public Compile(Handle dir, String source, 
                       Vector headers, Callback cont) {
            this.dir = dir;
            this.source = source;
            this.headers = headers;
            this.cont = cont;
           
            // -1 means the source file is the next one to read; each later value selects a header.
            count = -1;
            // For example "main.c" becomes "main.o": the pattern first matches at the last dot
            // followed only by letters or plus signs up to the end.
            objname = source.replaceFirst(".[a-zA-Z+]*$", ".o");
            print("[5] compiling "+source);
        }
        
        public void receiveResult(Object o) {
            if(o == null) {
                // The old count is compared: with two headers, counts -1, 0 and 1 read the source,
                // headers[0] and headers[1], and count 2 fails the test and moves on to writing
                // the object file.
                if(count++ < headers.size()) {
                    String file = 
                        (count == 0) ? source : (String) headers.get(count-1);
                    
                    print("[5] reading "+file);

                    // The lookup result comes back here as a LookupRes.
                    fs.lookup(dir, new Name(file), new Authinfo(), this);
                }
                else {
                    print("[5] writing "+objname);
                    
                    // Create hands the new file's Handle back to this object, which the Handle
                    // branch below takes.
                    Create c = new Create(dir, new Name(objname), this);
                    c.receiveResult(null);
                }
            }
            else if(o instanceof LookupRes) {
                LookupRes lures = (LookupRes) o;
                
                // Only the source's size is kept; header sizes do not affect the object file size.
                if(count == 0)
                    this.size = lures.getAttr().getSize();

                // The ReadJob reports null to this object when done, which moves to the next file.
                ReadJob rj = new ReadJob(lures.getHandle(), this);
                rj.receiveResult(null);
            }
            else if(o instanceof Handle) {
                // The WriteJob reports straight to cont, so this Compile ends once the object file
                // is committed.
                WriteJob wj = new WriteJob((Handle)o, size, cont);
                wj.receiveResult(null);
            }
        }

        public void receiveException(Exception e) {
            cont.receiveException(e);
        }
    }

    /**
     * Simulated build of one directory: lists it, collects its header names, then visits entries
     * in listing order. Subdirectories get a nested SimulMake that reports back here, source files
     * are compiled with Compile, and others are skipped. After the last entry, if any sources were
     * seen, a file named "executable" is created whose size is the sum of the source sizes.
     */
    class SimulMake implements Callback {
        Handle handle;
        Callback cont;
        int count;
        Vector headers;
        String[] entries;
        String headext;
        String srcext;
        long exesize;

        public SimulMake(Handle handle, Callback cont) {
            headers = new Vector();
            // Used with String.matches, which must match the whole name, so "x.h" counts as a
            // header and "x.hpp" does not.
            headext = ".*\\.h";
            srcext = ".*\\.c|.*\\.cc|.*\\.cp|.*\\.cxx|.*\\.cpp|.*\\.c\\+\\+|.*\\.C";

            this.handle = handle;
            this.cont = cont;
            // -1 means the directory has not been listed yet; afterwards count runs from 1 to the
            // entry count and entries[count-1] is the current entry.
            count = -1;
        }

        public void receiveResult(Object res) {
            if(res == null) {
                // With three entries: the first call lists the directory, counts 1 to 3 look up
                // entries 0 to 2, and count 4 reaches the final step.
                if(count++ == -1) {
                    ReadDir rd = new ReadDir(handle, this);
                    rd.receiveResult(null);
                }
                else if(count < entries.length+1) {
                    Name name = new Name(entries[count-1]);
                    fs.lookup(handle, name, new Authinfo(), this);
                }
                else {
                    // Receives the Handle of the created executable and fills it with exesize
                    // bytes, then lets cont continue.
                    Callback ccb = new Callback() {
                        public void receiveResult(Object o) {
                            Handle handle = (Handle) o;

                            print("[5] writing executable");
                            WriteJob wj = new WriteJob(handle, exesize, cont);
                            wj.receiveResult(null);
                        }
                        public void receiveException(Exception e) {
                            cont.receiveException(e);
                        }
                    };
                
                    // A directory without sources produces no executable and reports to cont at
                    // once.
                    if(exesize != 0L) {
                        Create c = new Create(handle, new Name("executable"), ccb);
                        c.receiveResult(null);
                    } else
                        cont.receiveResult(null);
                }
            }
            else if(res instanceof String[]) {
                // ReadDir delivers the listing as a String[], which is how this branch tells it
                // apart from a LookupRes.
                entries = (String[]) res;

                for(int i=0; i < entries.length; i++) {
                    // Headers come only from this directory; a nested SimulMake has its own
                    // vector, so sources in a subdirectory see only that subdirectory's headers.
                    if(entries[i].matches(headext))
                        headers.add(entries[i]);
                }

                receiveResult(null);
            }
            else if(res instanceof LookupRes) {
                LookupRes lures = (LookupRes) res;

                // type 1 is a directory
                if(lures.getType() == 1) {
                    // The nested build reports null to this object when done, which moves to the
                    // next entry.
                    SimulMake sm = new SimulMake(lures.getHandle(), this);
                    sm.receiveResult(null);
                }
                else {
                    if(entries[count-1].matches(srcext)) {
                        // Sizes come from the lookup attributes; sources of 1200 and 800 bytes
                        // give a 2000-byte executable.
                        exesize += lures.getAttr().getSize();
                        Compile c = new Compile(handle, 
                                                entries[count-1], 
                                                headers, 
                                                this);
                        c.receiveResult(null);
                    }
                    else {
                        // Non-source files are skipped by a direct recursive call, with no file
                        // system request.
                        receiveResult(null);
                    }
                }
            }
        }

        public void receiveException(Exception e) {
            cont.receiveException(e);
        }
    }

    /**
     * Reads a whole file from offset 0 with BUFSIZE requests, each issued from the callback of the
     * one before, until a result is flagged eof; then commits the handle and reports null to cont.
     */
    class ReadJob implements Callback {
        Handle handle;
        Callback cont;
        int readcount;

        public ReadJob(Handle handle, Callback cont) {
            this.handle = handle;
            this.cont = cont;
        }
        
        public void receiveResult(Object res) {
            Callback readcb = 
                new Callback() {
                public void receiveResult(Object o) {
                    ReadRes res = (ReadRes) o;
                    DataBlock db = res.getDataBlock();

                    // The offset advances by the size actually returned, so a short block is
                    // followed by a request at the right place.
                    readcount += db.getSize();

                    // A block flagged eof ends the loop even if it carries data; its bytes have
                    // already been counted.
                    if(res.eof()) {
                        fs.commit(handle,
                                  new Callback() {
                            public void receiveResult(Object o){
                                cont.receiveResult(null);
                            }
                            public void receiveException(Exception e) {
                                cont.receiveException(e);
                            }
                        });
                    }
                    else
                        ReadJob.this.receiveResult(null);
                }
                public void receiveException(Exception e) {
                    cont.receiveException(e);
                }
            };
            
            fs.read(handle,
                    readcount,
                    BUFSIZE,
                    new Authinfo(),
                    readcb);
        }

        public void receiveException(Exception e) {
            cont.receiveException(e);
        }
    }

    /**
     * Two-step adapter: with null it issues readdir with itself as the callback; with the
     * ReaddirRes it turns the entries into an array of names in listing order and passes it to cb.
     */
    class ReadDir implements Callback {
        Handle handle;
        Callback cb;
        
        public ReadDir(Handle handle, Callback cb) {
            this.handle = handle;
            this.cb = cb;
        }
        
        public void receiveResult(Object o) {
            if(o == null) {
                fs.readdir(handle, new Authinfo(), this);
            }
            else if(o instanceof ReaddirRes) {
                ReaddirRes res = (ReaddirRes) o;
                Vector entries = res.getEntries();
                String[] names = new String[entries.size()];
                Iterator iter = entries.iterator();
                int i = 0;

                while(iter.hasNext()) {
                    names[i++] = 
                        ((lip6.pastis.result.Entry) iter.next()).
                        getName().toString();
                }

                cb.receiveResult(names);
            }
        }
        
        public void receiveException(Exception e) {
            cb.receiveException(e);
        }
    }

    /**
     * Phase 4: walks the tree like GetSize and reads every regular file fully with ReadJob; each
     * subdirectory is handled by a nested ReadFiles that reports back here.
     */
    class ReadFiles implements Callback {
        Handle handle;
        Callback cont;
        int count;
        String[] entries;

        public ReadFiles(Handle handle, Callback cont) {
            this.handle = handle;
            this.cont = cont;

            count = -1;
        }
        
        public void receiveResult(Object res) {
            if(res == null) {
                if(count++ == -1) {
                    ReadDir rd = new ReadDir(handle, this);
                    rd.receiveResult(null);
                }
                else if(count < entries.length+1) {
                    Name name = new Name(entries[count-1]);
                    fs.lookup(handle, name, new Authinfo(), this);
                }
                else {
                    // Only the root instance has a SimulMake as cont; nested ones have a
                    // ReadFiles, so the phase is timed and its statistics printed once, after the
                    // whole tree is read.
                    if(cont instanceof SimulMake) {
                        readTime = chrono.getElapsedStr(1);
                        print("Phase 4 done");
                        print("Cache statistics for phase 4");
                        fs.printStats();
                        fs.resetCacheStats();
                        print("Past statistics for phase 4");
                        bstore.printStats();
                        bstore.cumulStats();
                        // Restarts slot 1 so the compile phase is timed from here.
                        chrono.setStart(1);
                    }
                    
                    cont.receiveResult(null);
                }
            }
            else if(res instanceof String[]) {
                entries = (String[]) res;

                receiveResult(null);
            }
            else if(res instanceof LookupRes) {
                LookupRes lures = (LookupRes) res;

                // type 1 is a directory
                if(lures.getType() == 1) {
                    ReadFiles rf = new ReadFiles(lures.getHandle(), this);
                    rf.receiveResult(null);
                }
                else {
                    // count was advanced before the lookup, so entries[count-1] is the entry just
                    // looked up.
                    print("[4] reading file "+entries[count-1]);
                    
                    ReadJob rj = new ReadJob(lures.getHandle(), this);
                    rj.receiveResult(null);
                }
            }
        }

        public void receiveException(Exception e) {
            cont.receiveException(e);
        }
    }

    /**
     * Phase 3: walks the tree; for each regular file it prints the size from the lookup attributes
     * and commits the handle without reading any data.
     */
    class GetSize implements Callback {
        Handle handle;
        Callback cont;
        int count;
        String[] entries;

        public GetSize(Handle handle, Callback cont) {
            this.handle = handle;
            this.cont = cont;

            count = -1;
        }

        public void receiveResult(Object res) {
            if(res == null) {
                if(count++ == -1) {
                    ReadDir rd = new ReadDir(handle, this);
                    rd.receiveResult(null);
                }
                else if(count < entries.length+1) {
                    Name name = new Name(entries[count-1]);
                    fs.lookup(handle, name, new Authinfo(), this);
                }
                else {
                    // Only the root instance has a ReadFiles as cont, so phase 3 is closed once
                    // for the whole tree.
                    if(cont instanceof ReadFiles) {
                        sizeTime = chrono.getElapsedStr(1);
                        print("Phase 3 done");
                        print("Cache statistics for phase 3");
                        fs.printStats();
                        fs.resetCacheStats();
                        print("Past statistics for phase 3");
                        bstore.printStats();
                        bstore.cumulStats();
                        chrono.setStart(1);
                    }

                    cont.receiveResult(null);
                }
            }
            else  if(res instanceof String[]) {
                entries = (String[]) res;

                receiveResult(null);
            }
            else if(res instanceof LookupRes) {
                LookupRes lures = (LookupRes) res;
                
                // type 1 is a directory
                if(lures.getType() == 1) {
                    GetSize gs = new GetSize(lures.getHandle(), this);
                    gs.receiveResult(null);
                }
                else {
                    print("[3] size of "+entries[count-1]+":"+lures.getAttr().getSize());
                    
                    // The commit result is ignored and the walk continues with null.
                    fs.commit(lures.getHandle(),
                              new Callback(){
                                  public void receiveResult(Object o) {
                                      GetSize.this.receiveResult(null);
                                  }
                                  public void receiveException(Exception e) {
                                      cont.receiveException(e);
                                  }
                              });
                }
            }
        }

        public void receiveException(Exception e) {
            cont.receiveException(e);
        }
    }

    /**
     * Copies one local file into a remote handle. Each local read advances the file pointer by the
     * bytes read, and writecount tracks the remote offset. It passes itself as the write callback,
     * so chunks go out one after another.
     */
    class CopyJob implements Callback {
        Handle handle;
        RandomAccessFile file;
        Callback cont;
        int writecount;

        public CopyJob(Handle handle, RandomAccessFile file, Callback cont) {
            this.handle = handle;
            this.file = file;
            this.cont = cont;
        }
        
        public void receiveResult(Object res) {
            try {
                // The file length is read again on each call and cast to int.
                int toread = (int)file.length() - writecount;
                
                if(toread > 0) {
                    if(toread > BUFSIZE)
                        toread = BUFSIZE;

                    byte[] b = new byte[toread];

                    file.read(b);

                    int offset = writecount;
                    writecount += b.length;
                    
                    // update total bytes count
                    totalbytes += b.length;
                    
                    fs.write(handle, 
                             new DataBlock(offset, b), 
                             0, 
                             new Authinfo(),
                             this);
                } 
                else {
                    // cont gets the commit's own result instead of null; CopyFiles ignores its
                    // argument. The local file is closed right after the commit is issued, without
                    // waiting for its result.
                    fs.commit(handle, cont);
                    file.close();
                }   
            } catch(IOException e) {
                // Routed through receiveException so the local file is closed before the failure
                // moves on.
                receiveException(e);
            }
        }

        public void receiveException(Exception e) {
            // the local file is closed on failure too
            try { file.close(); } catch(IOException e2) {}
            cont.receiveException(e);
        }
    }
        
    /**
     * Creates an empty regular file name in directory handle with mode 0600, Authinfo(0, 0),
     * current access and modify times and size 0, and passes the new Handle to cont.
     */
    class Create implements Callback {
        Handle handle;
        Name name;
        Callback cont;

        public Create(Handle handle, Name name, Callback cont) {
            this.handle = handle;
            this.name = name;
            this.cont = cont;
        }

        public void receiveResult(Object res) {
            SetAttributes sattr = new SetAttributes();
            // Timestamps use the node's clock from LocalNode rather than System.currentTimeMillis.
            Date date = new Date(LocalNode.currentTimeMillis());
            PermInfo perm = new PermInfo();
            perm.setMode(0600);
            perm.setAuthinfo(new Authinfo(0, 0));
            sattr.setAtime(date);
            sattr.setMtime(date);
            sattr.setPermInfo(perm);
            sattr.setSize(0L);

            Callback cb = new Callback() {
                public void receiveResult(Object o) {
                    CreateRes res = (CreateRes) o;

                    cont.receiveResult(res.getHandle());
                }
                public void receiveException(Exception e) {
                    cont.receiveException(e);
                }
            };
            fs.create(handle, name, null, sattr, new Authinfo(), cb);
        }

        public void receiveException(Exception e) {
            cont.receiveException(e);
        }
    }

    /**
     * Phase 2: walks the local tree. For each subdirectory it looks up the remote directory
     * created in phase 1 and recurses with a nested CopyFiles that reports back here. Each regular
     * file is created remotely and filled by a CopyJob, which reports back here to move to the
     * next entry.
     */
    class CopyFiles implements Callback {
        Handle handle;
        File dir;
        Callback cont;
        File[] files;
        /**
         * Incremented as each entry is taken, so a callback that returns later resumes at the next
         * entry.
         */
        int count = 0;

        public CopyFiles(Handle handle, File dir, Callback cont) {
            this.handle = handle;
            this.dir = dir;
            this.cont = cont;
            
            // The listing is taken once at construction and entries are handled in array order.
            files = dir.listFiles();
        }

        public void receiveResult(Object res) {
            if(count < files.length) {
                File file;

                if((file = files[count++]).isDirectory()) {
                    print("[2] entering dir "+file.getName());
                    
                    Callback cb = new Callback() {
                        public void receiveResult(Object o) {
                            LookupRes res = (LookupRes) o;
                            Handle dirhandle = res.getHandle(); 
                            
                            CopyFiles cf = 
                                new CopyFiles(dirhandle, file, CopyFiles.this);
                            cf.receiveResult(null);
                        }

                        public void receiveException(Exception e) {
                            cont.receiveException(e);
                        }
                    };

                    // Relies on phase 1 having made a directory of the same name under the same
                    // parent; a failed lookup goes to cont.
                    fs.lookup(handle, new Name(file.getName()), new Authinfo(), cb);
                }
                else {
                    // Same attributes as in Create: mode 0600, current times, size 0.
                    SetAttributes sattr = new SetAttributes();
                    Date date = new Date(LocalNode.currentTimeMillis());
                    PermInfo perm = new PermInfo();
                    perm.setMode(0600);
                    perm.setAuthinfo(new Authinfo(0, 0));
                    sattr.setAtime(date);
                    sattr.setMtime(date);
                    sattr.setPermInfo(perm);
                    sattr.setSize(0L);
                    
                    Callback cb = new Callback() {
                        public void receiveResult(Object o) {
                            try {
                                CreateRes res = (CreateRes) o;
                                Handle newhandle = res.getHandle();
                                
                                CopyJob cj = 
                                    new CopyJob(newhandle, 
                                                new RandomAccessFile(file, "r"), 
                                                CopyFiles.this);
                                cj.receiveResult(null);
                            } catch(IOException e) {
                                cont.receiveException(e);
                            }
                        }
                        public void receiveException(Exception e) {
                            cont.receiveException(e);
                        }
                    };

                    print("[2] creating and copying file "+file.getName());

                    // Counted when the create is issued, before the copy has run.
                    totalfiles++;
                        
                    fs.create(handle, new Name(file.getName()), null, sattr, 
                              new Authinfo(), cb);
                }
            }
            else {
                // Only the root instance has a GetSize as cont, so the copy phase is closed once
                // for the whole tree.
                if(cont instanceof GetSize) {
                    copyTime = chrono.getElapsedStr(1);
                    print("Phase 2 done");
                    print("Cache statistics for phase 2");
                    fs.printStats();
                    fs.resetCacheStats();
                    print("Past statistics for phase 2");
                    bstore.printStats();
                    bstore.cumulStats();
                    chrono.setStart(1);
                }
                
                cont.receiveResult(null);
            }
        }
        public void receiveException(Exception e) {
            cont.receiveException(e);
        }
    }

    /**
     * Phase 1: recreates only the directory structure of dir under handle. Each subdirectory is
     * made with mkdir in mode 0700, then a nested CreateDirs on the new handle reports back here
     * to go on with the next entry.
     */
    class CreateDirs implements Callback {
        private File[] files;
        private int count = 0;
        private Handle handle;
        private File dir;
        private Callback cont;

        public CreateDirs(Handle handle, File dir, Callback cont) {
            this.handle = handle;
            this.dir = dir;
            this.cont = cont;
    
            // update total directories count
            totaldirs++;
            
            // Listed once here and walked in array order; regular files are skipped by a direct
            // recursive call.
            files = dir.listFiles();
        }

        public void receiveResult(Object res) {
            if(count < files.length) {
                File file;

                if((file = files[count++]).isDirectory()) {
                    SetAttributes sattr = new SetAttributes();
                    Date date = new Date(LocalNode.currentTimeMillis());
                    PermInfo perm = new PermInfo();
                    perm.setMode(0700);
                    perm.setAuthinfo(new Authinfo(0, 0));
                    sattr.setAtime(date);
                    sattr.setMtime(date);
                    sattr.setPermInfo(perm);
                    sattr.setSize(0L);

                    print("[1] creating dir "+file.getName());

                    Callback cb = new Callback() {
                        public void receiveResult(Object o) {
                            MkdirRes res = (MkdirRes) o;
                            Handle newhandle = res.getHandle();

                            CreateDirs cd = new CreateDirs(newhandle, file, CreateDirs.this);
                            cd.receiveResult(null);
                        }
                        
                        public void receiveException(Exception e) {
                            cont.receiveException(e);
                        }
                    };
                    fs.mkdir(handle, new Name(file.getName()), sattr, new Authinfo(), cb);
                }
                else
                    receiveResult(null);
            }
            else {
                // Only the root instance has a CopyFiles as cont, so the mkdir phase is closed
                // once, after the whole tree exists.
                if(cont instanceof CopyFiles) {
                    createTime = chrono.getElapsedStr(1);
                    print("Phase 1 done");
                    print("Cache statistics for phase 1");
                    fs.printStats();
                    fs.resetCacheStats();
                    print("Past statistics for phase 1");
                    bstore.printStats();
                    bstore.cumulStats();
                    chrono.setStart(1);
                }

                cont.receiveResult(null);
            }
        }

        public void receiveException(Exception e) {
            cont.receiveException(e);
        }
    }

    /**
     * Entry point of a run: initializes fs and, once that succeeds, builds the phase chain from
     * the last phase to the first so each stage holds its successor, starts both timers, resets
     * statistics and starts phase 1.
     */
    class Entry implements Continuation {
        
        public void receiveResult(Object obj) {
            System.err.println("In entry.receiveResult");
            try {
                System.err.println("Go to create callback");
                
                Callback createCont = new Callback() {
                    public void receiveResult(Object o) {
                        // The root handle is fetched inside the initialize callback, after
                        // initialization has completed.
                        Handle roothandle = fs.getRootHandle();
                        File sourcedir = new File(sourceDirectory);
                        
                        Callback endcb = new Callback() {
                            public void receiveResult(Object o) {
                                // Slot 1 was restarted when phase 4 ended, so this is the compile
                                // time; slot 0 has run since the start, giving the total.
                                makeTime = chrono.getElapsedStr(1);
                                final String totalTime = chrono.getElapsedStr(0);

                                print("Phase 5 done");
                                print("Cache statistics for phase 5");
                                fs.printStats();
                                print("");
                                print("Past statistics for phase 5");
                                bstore.printStats();
                                bstore.cumulStats();
                                bstore.printStats(1);
                                print("");
                                print("Source directory contained");
                                print(" directories: "+totaldirs+" (including source)");
                                print(" files: "+totalfiles);
                                print(" sum of all file sizes: "+totalbytes+" bytes");
                                print("");
                                print("Phase     Time (sec.)");
                                print("---------------------");
                                print("mkdir:    "+createTime);
                                print("copy:     "+copyTime);
                                print("get size: "+sizeTime);
                                print("read:     "+readTime);
                                print("compile:  "+makeTime);
                                print("---------------------");
                                print("total:    "+totalTime);
                                print("");
                                print("aab done");

                            }
                            public void receiveException(Exception e) {
                                Entry.this.receiveException(e);
                            }
                        };
                        System.err.println("About to do obj creation");
                        // Built in reverse so each constructor receives the next phase:
                        // CreateDirs, CopyFiles, GetSize, ReadFiles, SimulMake, then endcb.
                        SimulMake sm = new SimulMake(roothandle, endcb);
                        ReadFiles rf = new ReadFiles(roothandle, sm);
                        GetSize   gs = new GetSize(roothandle, rf);
                        CopyFiles cf = new CopyFiles(roothandle, sourcedir, gs);
                        CreateDirs cd = new CreateDirs(roothandle, sourcedir, cf);
                        System.err.println("Did obj creation");
                        print("rootHandle="+roothandle);
                        print("begining benchmark on node "+lid);

                        // Started here, after initialization, so the time spent initializing fs is
                        // not counted in any phase.
                        chrono.setStart(0);
                        chrono.setStart(1);

                        // Reset so the phase 1 statistics leave out the initialization traffic.
                        fs.resetCacheStats();
                        bstore.resetStats();

                        // Starts phase 1; everything after this runs in callbacks.
                        cd.receiveResult(null);
                    }
                    public void receiveException(Exception e) {
                        Entry.this.receiveException(e);
                    }
                };
                System.err.println("Created callback");
                fs.initialize(createCont);
                System.err.println("Initialized callback");
            } 
            catch(Exception e) {
                System.err.println("CREATE CALLBACK ERROR: " + e);
                printError(e.toString());
            }
            System.err.println("Done entry.receiveresult");
        }

        /**
         * Every stage passes failures to its cont and nested stages to their parent, so a failure
         * in any phase ends up here; it is printed and no later phase runs.
         */
        public void receiveException(Exception e) {
            print("runTest: "+e.toString());
        }
    }

    /**
     * Sends the message to Trace.i with UNSPECIFIED as the first argument.
     */
    private static void printError(String msg) {
        Trace.i(UNSPECIFIED, msg);
    }

    /**
     * Every benchmark message gets the "aab: " prefix before going to Trace.p.
     */
    private static void print(String msg) {
        Trace.p("aab: "+msg);
    }

    /**
     * Lists entries in the current working directory whose names end in ".aabready"; as with
     * File.listFiles, the result is null if that directory cannot be listed.
     */
    private static File[] getReadyFiles() {
        File homedir = new File(".");

        return homedir.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.matches(".*\\.aabready$");
                }
            });
    }
}
