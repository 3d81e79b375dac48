package be.dormevia.vision360.ui.fx.service;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class FileService
{
    private static final Logger LOGGER = LoggerFactory.getLogger(FileService.class);

    /**
     * Open the file with its associated software
     * @param fullPath
     *      the path to the file
     *
     * @return
     *      true if the file was open, false instead
     */
    public boolean openFileWithAppropriateSoftware(String fullPath)
    {
        try
        {
            Desktop desktop = Desktop.getDesktop();
            desktop.open(new File(fullPath));
            return true;
        }
        catch(IOException | UnsupportedOperationException | IllegalArgumentException e)
        {
            LOGGER.error("Cannot open file", e);
            return false;
        }
    }
}
