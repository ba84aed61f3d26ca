package tormeto.com.mobilewrapper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OewaTrackingServiceTest {

    @Test
    public void mapsPathPrefixToCategoryAndElseDefault() {
        OewaTrackingService service = new OewaTrackingService("jobstt");
        assertEquals("RedCont/Karriere/KarriereUeberblick/jobs.tt.com", service.getCpByUrl("/job-blog/post"));
        assertEquals("Service/Rubrikenmaerkte/Stellenanzeige/jobs.tt.com", service.getCpByUrl("/search"));
    }
}
